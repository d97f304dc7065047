/*
 * Keeps a process-wide stack of activities: callers add one when it is created and remove it when
 * it ends.
 */
package com.jaltelio.common_library.utils

import android.app.Activity
import java.util.Stack

/**
 * Activity栈管理
 */
object AppManager {

    private val activityStack = Stack<Activity>()

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activityStack.remove(activity)
    }
}
