package com.jaltelio.site_client.model.response

/**
 * 当前账号信息: code 1 means success.
 */
data class InfoModel(
    val code: Int,
    val data: InfoData,
    val message: String
)
