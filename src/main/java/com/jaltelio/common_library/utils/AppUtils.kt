/*
 * Reads this app's version code from the PackageManager. When the package cannot be found it
 * answers 0 instead of throwing.
 */
package com.jaltelio.common_library.utils

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {

    /**
     * 当前应用的版本号，读取失败返回0
     */
    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }
    }
}
