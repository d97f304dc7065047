package com.jaltelio.site_client.model.response

/**
 * 消息: type 1..8 are alarms and notices of the platform, 25 订单, 26 任务, 27 公告. remark holds the
 * order or task number the message is about. readState is var so a tap can mark it read (1) at once.
 */
data class MessageItem(
    val id: String,
    val type: Int,
    val content: String,
    val remark: String,
    val date: String?,
    var readState: Int
)
