/*
 * Measures and clears the app's cache directories. The internal cache is always included, and the
 * external cache only when external storage is mounted. getFolderSize sums sizes recursively and
 * getFormatSize turns the total into a readable string, while clearAllCache walks the same
 * directories through the recursive deleteDir.
 */
package com.jaltelio.common_library.utils

import android.content.Context
import android.os.Environment
import java.io.File
import java.math.BigDecimal

object CacheManager{
    /**
     * 获取缓存大小
     * @param context
     * @return
     * @throws Exception
     */
    @Throws(Exception::class)
    fun getTotalCacheSize(context: Context): String {
        var cacheSize = getFolderSize(context.cacheDir)
        // The external cache is counted only when storage reports MEDIA_MOUNTED; otherwise the
        // total covers the internal cache alone.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            cacheSize += getFolderSize(context.externalCacheDir)
        }
        return getFormatSize(cacheSize)
    }

    //清除本应用所有的缓存
    fun clearAllCache(context: Context) {
        deleteDir(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteDir(context.externalCacheDir)
        }
    }

    /**
     * @param dir 需要删除的目录
     * @return 删除成功返回true，否则返回false
     */
    private fun deleteDir(dir: File?): Boolean {
        // Directories are emptied depth-first before they are deleted, and plain files skip the
        // loop and are deleted directly.
        if (dir != null && dir.isDirectory) {
            val children: Array<String> = dir.list()
            for (i in children.indices) {
                val success: Boolean = deleteDir(File(dir, children[i]))
                // The first child that fails to delete stops the walk and returns false, leaving
                // the remaining entries in place.
                if (!success) {
                    return false
                }
            }
        }
        // 目录此时为空，可以删除
        return dir!!.delete()
    }

    /**
     * 获取文件夹大小
     * Context.getExternalFilesDir() --> SDCard/Android/data/你的应用包名/files/ 目录，一般放一些长时间保存的数据
     * Context.getExternalCacheDir() --> SDCard/Android/data/你的应用的包名/cache/目录，一般存放临时缓存数据
     * @param file
     * @return
     */
    @Throws(Exception::class)
    fun getFolderSize(file: File?): Long {
        var size: Long = 0
        // A null directory, such as an unavailable external cache, counts as zero.
        if(file==null)return 0
        try {
            // For a plain file listFiles returns null, so the !! throws and the catch below
            // returns the size gathered so far, which is zero here.
            val fileList: Array<File> = file.listFiles()!!
            for (i in fileList.indices) {
                // 如果下面还有文件
                size = if (fileList[i].isDirectory) {
                    size + getFolderSize(fileList[i])
                } else {
                    size + fileList[i].length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    /**
     * 格式化单位
     * @param size
     * @return
     */
    fun getFormatSize(size: Long): String {
        val kiloByte: Double = size / 1024.0
        val megaByte: Double = kiloByte / 1024
        val gigaByte: Double = megaByte / 1024
        val teraBytes: Double = gigaByte / 1024
        // Units step by 1024 and are rounded half-up to two decimals. For example, 1536 bytes
        // gives a kiloByte of 1.5 and returns 1.50K, while anything under 1024 bytes returns 0K.
        return if (kiloByte < 1) {
            "0K"
        } else if (megaByte < 1) {
            (BigDecimal(kiloByte)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "K")
        } else if (gigaByte < 1) {
            (BigDecimal(megaByte)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "M")
        } else if (teraBytes < 1) {
            (BigDecimal(gigaByte)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "GB")
        } else {
            (BigDecimal(teraBytes)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB")
        }
    }
}
