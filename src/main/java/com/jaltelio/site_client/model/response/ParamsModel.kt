/*
 * Pairs a status code and a non-null message with a list of ParamsData.
 */
package com.jaltelio.site_client.model.response

data class ParamsModel(
    val code: Int,
    val list: List<ParamsData>,
    val message: String
)
