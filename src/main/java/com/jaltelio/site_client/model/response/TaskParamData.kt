/*
 * Groups the operator, order, task, vehicle and plate identifiers for one task, each as a string.
 */
package com.jaltelio.site_client.model.response

data class TaskParamData(
    val operId: String,
    val orderNo: String,
    val plateNo: String,
    val taskId: String,
    val taskNo: String,
    val vehicleId: String
)
