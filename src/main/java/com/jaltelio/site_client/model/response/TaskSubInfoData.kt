/*
 * Holds one task record's state, type, duration, contact details, reasons and remark.
 */
package com.jaltelio.site_client.model.response

/**
 * Times stay plain strings here, so any parsing or ordering of them happens wherever they are
 * read.
 */
data class TaskSubInfoData(
    val createTime: String,
    val currentState: Int,
    val duration: Int,
    val endTime: String,
    val id: Int,
    val nickName: String,
    val orderNo: String,
    val phone: String,
    val rejectReason: String,
    val reason: String,
    val remark: String,
    val startTime: String,
    val taskNo: String,
    val type: Int,
    val updateTime: String
)
