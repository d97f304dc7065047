/*
 * Pairs an integer code and a message string with a SiteInfoData payload in data.
 */
package com.jaltelio.site_client.model.response

data class SiteInfoModel  (
    val code: Int,
    val `data`: SiteInfoData,
    val message: String
)
