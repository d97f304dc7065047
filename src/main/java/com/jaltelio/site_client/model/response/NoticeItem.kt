package com.jaltelio.site_client.model.response

/**
 * 公告: checkNum 0 means unread. It is var so a tap can mark it read (1) at once.
 */
data class NoticeItem(
    val id: Int,
    val title: String,
    val publishTime: String?,
    var checkNum: Int
)
