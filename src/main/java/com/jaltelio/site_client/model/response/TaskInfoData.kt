/*
 * Holds one task record from a response, plus two derived read-only views: reasonStr swaps an
 * empty reason for fixed fallback text, and imageList turns transportDocumentUrl into a list. Both
 * getters recompute on every access.
 */
package com.jaltelio.site_client.model.response

import com.jaltelio.common_library.utils.StringUtils

data class TaskInfoData(
    val buildUnit: String,
    val construcLocation: String,
    val construcTime: String,
    val construcType: String,
    val costsNum: String,
    val createTime: String,
    val driverName: String,
    val driverPhone: String?,
    val enterpriseName: String,
    val fieldName: String,
    val grade: String,
    val id: Int,
    val imperviousLevel: String,
    val loadTime: String,
    val orderNo: String,
    val plateNo: String,
    val remark: String,
    val selfNo: String,
    val siteAddress: String,
    val siteName: String,
    val state: Int,
    val siteFinishState: Int,
    val taskCubeCount: String,
    val taskNo: String,
    val transportDocumentUrl: String,
    val updateTime: String,
    val vehicleCubeWeigh: String,
    val reason: String,
    val vehicleId: String,
    val vehicleWeigh: String,

    val signName: String,
    val signPhone: String
){
    val reasonStr:String get(){
        // reason is a non-null String, so only the empty case needs handling; a blank but
        // non-empty value is returned as is.
        return if(reason.isEmpty()){
            "无"
        }else{
            reason
        }
    }

    val imageList:List<String> get(){
        // StringUtils.stringToList decides how the string is split, and a fresh list is built on
        // each read.
        return  StringUtils.stringToList(transportDocumentUrl)
    }
}
