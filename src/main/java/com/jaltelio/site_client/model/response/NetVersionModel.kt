package com.jaltelio.site_client.model.response

/**
 * 最新版本: data.version is the version code as text.
 */
data class NetVersionModel(
    val code: Int,
    val data: VersionData,
    val message: String
)
