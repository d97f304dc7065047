/*
 * Holds one page of task list items along with a code, a message and paging counts.
 */
package com.jaltelio.site_client.model.response

data class TaskListModel(
    val code: Int,
    val limit: Int,
    val list: List<TaskListData>,
    val message: String,
    val page: Int,
    val size: Int,
    val total: Int
)
