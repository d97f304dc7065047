/*
 * Holds one record as seven string fields, with times and overSpeed kept as text.
 */
package com.jaltelio.site_client.model.response

data class RecordBean(
    val address: String,
    val alarmTime: String,
    val duration: String,
    val overSpeed: String,
    val plateNo: String,
    val selfNo: String,
    val type: String
)
