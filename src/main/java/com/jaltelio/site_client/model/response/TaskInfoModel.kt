package com.jaltelio.site_client.model.response

/**
 * 任务详情: code 1 means success.
 */
data class TaskInfoModel(
    val code: Int,
    val data: TaskInfoData,
    val message: String
)
