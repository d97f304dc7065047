package com.jaltelio.site_client.model.request

/**
 * 订单列表查询条件. siteId, state, page and limit are always sent; state "" asks for every state.
 * The other filters may be null.
 */
data class QueryOrderListBody(
    var siteId: String,
    var state: String,
    var beginTime: String?,
    var endTime: String?,
    var orderNo: String?,
    var siteName: String?,
    var grade: String?,
    var page: String,
    var limit: String
)
