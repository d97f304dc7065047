/*
 * Wraps one TaskParamData with an integer code and a message string.
 */
package com.jaltelio.site_client.model.response

data class TaskParamModel(
    val code: Int,
    val data: TaskParamData,
    val message: String
)
