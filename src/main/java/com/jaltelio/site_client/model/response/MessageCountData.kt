package com.jaltelio.site_client.model.response

/**
 * Counts of what is still unread.
 */
data class MessageCountData(val messageCount: Int, val noticeCount: Int)
