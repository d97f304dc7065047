package com.jaltelio.site_client.model.response

/**
 * One page of messages; page is 1-based and total counts every message.
 */
data class MessageData(
    val limit: Int,
    val list: List<MessageItem>,
    val page: Int,
    val total: Int
)
