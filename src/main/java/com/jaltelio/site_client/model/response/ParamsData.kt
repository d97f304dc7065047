/*
 * Holds one dictionary entry as six string fields, with sort kept as text too.
 */
package com.jaltelio.site_client.model.response

data class ParamsData(
    val dictKey: String,
    val dictName: String,
    val dictValue: String,
    val id: String,
    val pid: String,
    val sort: String
)
