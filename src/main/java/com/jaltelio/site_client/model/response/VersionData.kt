/*
 * Carries an app version's four string fields, including isForce and apkUrl.
 */
package com.jaltelio.site_client.model.response

data class VersionData(
    val apkUrl: String,
    val content: String,
    val isForce: String,
    val version: String
)
