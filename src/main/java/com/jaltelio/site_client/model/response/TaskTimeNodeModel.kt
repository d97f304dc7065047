/*
 * Holds a response code, a message and a list of task time nodes.
 */
package com.jaltelio.site_client.model.response

data class TaskTimeNodeModel(
    val code: Int,
    val list: List<TaskTimeNode>,
    val message: String
)
