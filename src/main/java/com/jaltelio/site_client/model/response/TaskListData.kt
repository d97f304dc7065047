package com.jaltelio.site_client.model.response

/**
 * One row of a task list. state follows TaskInfoData (3 运输中, 4 已送达, 5 已签收, 6 已拒收, 7 已终止,
 * 10 by siteFinishState); taskCubeCount is text.
 */
data class TaskListData(
    val id: Int,
    val taskNo: String,
    val orderNo: String,
    val plateNo: String,
    val selfNo: String,
    val driverName: String,
    val driverPhone: String?,
    val taskCubeCount: String,
    val state: Int,
    val siteFinishState: Int,
    val createTime: String,
    val siteName: String,
    val grade: String
)
