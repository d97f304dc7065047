package com.jaltelio.common_library.utils

import android.os.SystemClock

object ViewUtil {

    private const val MIN_CLICK_DELAY_TIME = 500L

    private var lastClickTime = -MIN_CLICK_DELAY_TIME

    /**
     * True when this tap comes within MIN_CLICK_DELAY_TIME ms of the last accepted one, so the
     * caller drops it. Only accepted taps restart the interval.
     */
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < MIN_CLICK_DELAY_TIME) return true
        lastClickTime = now
        return false
    }
}
