package com.jaltelio.site_client.model.response

/**
 * One order with its concrete requirements. Counts are Strings; the optional requirements are ""
 * or "无" when not asked for, and only contactPhone may be null. togeInfor 1 asks for the mix
 * proportion report. reason is why a closed (state 5) order was closed.
 */
data class OrderInfoData(
    val id: Int,
    val orderNo: String,
    val state: Int,
    val reason: String,
    val createTime: String,
    val enterpriseName: String,
    val buildUnit: String,
    val siteName: String,
    val address: String,
    val construcLocation: String,
    val construcTime: String,
    val construcType: String,
    val grade: String,
    val slump: String,
    val orderCubeCount: String,
    val orderDoneCubeCount: String,
    val contact: String,
    val contactPhone: String?,
    val remark: String,
    val specialConcrete: String,
    val fibre: String,
    val expansive: String,
    val imperviousLevel: String,
    val refuseLap: String,
    val earlyStrength: String,
    val otherType: String,
    val startInterval: String,
    val togeInfor: Int
)
