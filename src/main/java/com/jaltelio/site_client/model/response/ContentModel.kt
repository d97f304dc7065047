/*
 * Outer reply wrapping a ContentDataData, so the Veh items sit two levels down, under data.list.
 */
package com.jaltelio.site_client.model.response

data class ContentModel(
    val code: Int,
    val data: ContentDataData,
    val message: String
)
