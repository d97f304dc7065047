package com.jaltelio.site_client.model.response

/**
 * url is appended as-is to the notice host, so it starts with "/".
 */
data class NoticeDetailData(
    val id: Int,
    val title: String,
    val url: String
)
