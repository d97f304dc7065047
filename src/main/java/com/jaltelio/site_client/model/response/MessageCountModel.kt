package com.jaltelio.site_client.model.response

/**
 * 未读数量: unread messages and unread notices.
 */
data class MessageCountModel(val code: Int, val message: String, val data: MessageCountData)
