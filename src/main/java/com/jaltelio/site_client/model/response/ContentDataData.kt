/*
 * Inner result with its own code and message; list may be null, so callers must handle that as
 * well as an empty list.
 */
package com.jaltelio.site_client.model.response

data class ContentDataData(
    val code: Int,
    val list: List<Veh>?,
    val message: String
)
