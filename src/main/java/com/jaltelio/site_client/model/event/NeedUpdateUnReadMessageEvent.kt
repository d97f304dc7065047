/*
 * Marker event with no fields, so its class alone carries the signal.
 */
package com.jaltelio.site_client.model.event

class NeedUpdateUnReadMessageEvent
