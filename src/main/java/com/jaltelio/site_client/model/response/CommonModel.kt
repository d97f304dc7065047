/*
 * Generic reply with a numeric code, a text statusCode, a message and an untyped data payload.
 */
package com.jaltelio.site_client.model.response

data class CommonModel(
    val code: Int,
    val data: Any,
    val message: String,
    val statusCode: String
)
