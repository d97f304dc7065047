package com.jaltelio.site_client.model.response

/**
 * 登录结果. Success is read from success, not from code; msg carries the reason of a failure.
 */
data class LoginModel(
    val code: Int,
    val data: LoginData,
    val msg: String,
    val success: Boolean
)
