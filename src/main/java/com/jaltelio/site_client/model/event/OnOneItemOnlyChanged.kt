/*
 * Event with a mutable type string and an enableStairs flag, compared by identity.
 */
package com.jaltelio.site_client.model.event

class OnOneItemOnlyChanged(var type: String, var enableStairs: Boolean)
