/*
 * Event holding one mutable type string; as a plain class, two instances compare by identity.
 */
package com.jaltelio.site_client.model.event

class AlarmMessageEvent(
    var type: String

)
