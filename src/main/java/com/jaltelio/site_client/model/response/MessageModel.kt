package com.jaltelio.site_client.model.response

/**
 * 消息中心分页结果: the page of messages sits in data.
 */
data class MessageModel(
    val code: Int,
    val data: MessageData,
    val message: String
)
