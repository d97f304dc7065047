/*
 * Holds one search hit, with its coordinates stored as lat and lng strings.
 */
package com.jaltelio.site_client.model.response

data class SearchResult(
    val flag: String,
    val id: String,
    val lat: String,
    val lng: String,
    val name: String,
    val selfNo: String
)
