package com.jaltelio.site_client.model.response

/**
 * 订单详情: code 1 means success.
 */
data class OrderInfoModel(
    val code: Int,
    val data: OrderInfoData,
    val message: String
)
