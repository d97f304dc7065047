/*
 * Generic result holding a code, a success flag, a message and untyped data that may be null.
 */
package com.jaltelio.site_client.model.response

data class ResultModel(
        val code: Int,
        val data: Any?,
        val msg: String,
        val success: Boolean
)
