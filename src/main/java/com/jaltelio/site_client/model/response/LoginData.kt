package com.jaltelio.site_client.model.response

/**
 * lat and lng may be absent, and the login screen then falls back to its default coordinates.
 */
data class LoginData(
    val token: String,
    val lat: String?,
    val lng: String?,
    val alias: String
)
