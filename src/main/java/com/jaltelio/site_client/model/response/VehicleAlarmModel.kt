package com.jaltelio.site_client.model.response

/**
 * 车辆报警记录
 */
data class VehicleAlarmModel(
    val code: Int,
    val limit: Int,
    val list: List<RecordBean>,
    val message: String,
    val page: Int,
    val size: Int,
    val total: Int
)
