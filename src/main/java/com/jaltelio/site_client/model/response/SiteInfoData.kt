/*
 * Holds one site's address, unit, contact fields, business number and name, each a non-null
 * string.
 */
package com.jaltelio.site_client.model.response

data class SiteInfoData(
    val address: String,
    val buildingUnit: String,
    val contactPhone: String,
    val contacts: String,
    val siteBusinessNo: String,
    val siteName: String
)
