package com.jaltelio.site_client.model.response

/**
 * One page of notices; page is 1-based and total counts every notice.
 */
data class NoticeData(
    val limit: Int,
    val list: List<NoticeItem>,
    val page: Int,
    val total: Int
)
