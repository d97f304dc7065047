/*
 * Holds an upload response: a code, a message, a success flag and a list of strings.
 */
package com.jaltelio.site_client.model.response

data class UploadImageModel(
    val code: Int,
    val data: List<String>,
    val msg: String,
    val success: Boolean
)
