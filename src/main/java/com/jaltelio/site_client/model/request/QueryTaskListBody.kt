/*
 * Holds filter and paging fields for a task list query as a mutable data class.
 */
package com.jaltelio.site_client.model.request

/**
 * Only page and limit are non-null; every field is a String.
 */
data class QueryTaskListBody(
    var orderNo: String?,
    var page:String,
    var limit:String,
    var taskNo:String?,
    var siteName:String?,
    var weighType:String?,
    var beginTime:String?,
    var  endTime:String?,
    var  state:String?,
    var  operId:String?,
    var  appType:String?,
    var  siteId:String?
)
