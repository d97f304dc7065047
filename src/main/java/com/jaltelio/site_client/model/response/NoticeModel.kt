/*
 * Wraps a response as a numeric code, a message text and a NoticeData payload.
 */
package com.jaltelio.site_client.model.response

data class NoticeModel(
    val code: Int,
    val data: NoticeData,
    val message: String
)
