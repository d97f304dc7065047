package com.jaltelio.common_library.utils

import android.content.res.Resources

/**
 * Reads the system display metrics, so no Context is needed and it works before an activity or
 * fragment is attached.
 */
object ScreenUtils {

    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())
}
