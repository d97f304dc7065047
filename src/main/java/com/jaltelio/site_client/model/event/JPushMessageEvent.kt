/*
 * Event carrying a type string and a params string, both read-only.
 */
package com.jaltelio.site_client.model.event

class JPushMessageEvent(val type: String, val params: String)
