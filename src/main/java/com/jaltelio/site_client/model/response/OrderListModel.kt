/*
 * Pairs a status code and a nullable message with a list of OrderData.
 */
package com.jaltelio.site_client.model.response

data class OrderListModel(
    val code: Int,
    val list: List<OrderData>,
    val message: String?
)
