package com.jaltelio.site_client.model.response

/**
 * @Description 任务-时间节点
 */

data class TaskTimeNode(
    val currentState: Int,
    val duration: Int,
    val endTime: String,
    val id: Int,
    val nickname: String,
    val orderNo: String,
    val startTime:String,
    val taskNo: String
)
