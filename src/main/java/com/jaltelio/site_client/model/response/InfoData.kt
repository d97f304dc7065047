package com.jaltelio.site_client.model.response

/**
 * The account's profile with its site and enterprise; operId, siteId and enterpriseId are Int.
 */
data class InfoData(
    val operId: Int,
    val nickname: String,
    val loginName: String,
    val phone: String,
    val siteId: Int,
    val siteName: String,
    val siteAddress: String,
    val enterpriseId: Int,
    val enterpriseName: String,
    val buildUnit: String
)
