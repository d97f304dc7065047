/*
 * Carries one order's details as immutable values: site, build unit, construction place, time and
 * type, contact, grade, cube counts, enterprise and a remark.
 */
package com.jaltelio.site_client.model.response

/**
 * Only id and state are Int; the cube counts and times are Strings, so callers must parse them
 * before doing arithmetic or date work.
 */
data class OrderData(
    val address: String,
    val buildUnit: String,
    val construcLocation: String,
    val construcTime: String,
    val construcType: String,
    val contact: String,
    val contactPhone: String,
    val createTime: String,
    val grade: String,
    val id: Int,
    val imperviousLevel: String,
    val orderCubeCount: String,
    val orderDoneCubeCount: String,
    val countTask: String,
    val orderNo: String,
    val orderSignCubeCount: String,
    val enterpriseName: String,
    val remark: String,
    val siteName: String,
    val slump: String,
    val state: Int
)
