/*
 * One page of BannerData with a status code, a message and the paging counters limit, page, size
 * and total.
 */
package com.jaltelio.site_client.model.response

data class BannerModel(
    val code: Int,
    val limit: Int,
    val list: List<BannerData>,
    val message: String,
    val page: Int,
    val size: Int,
    val total: Int
)
