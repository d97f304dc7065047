package com.jaltelio.site_client.model.response

/**
 * 公告详情: data.url is the page path of the notice.
 */
data class NoticeDetailModel(
    val code: Int,
    val data: NoticeDetailData,
    val message: String
)
