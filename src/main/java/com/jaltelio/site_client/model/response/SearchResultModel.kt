/*
 * Wraps a status code and a message around a mutable ArrayList of SearchResult.
 */
package com.jaltelio.site_client.model.response

import java.util.ArrayList

data class SearchResultModel(
    val code: Int,
    val list: ArrayList<SearchResult>,
    val message: String
)
