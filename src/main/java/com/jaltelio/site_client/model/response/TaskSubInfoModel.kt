/*
 * Wraps one TaskSubInfoData with an integer code and a message string.
 */
package com.jaltelio.site_client.model.response

data class TaskSubInfoModel(
    val code: Int,
    val data: TaskSubInfoData,
    val message: String
)
