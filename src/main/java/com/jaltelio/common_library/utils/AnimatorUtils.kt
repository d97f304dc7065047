/*
 * Small helpers that move or animate a View. The shake runs for half a second and then ends on its
 * own. The integer animator is already running when it is returned, and the caller keeps it and
 * cancels it.
 */
package com.jaltelio.common_library.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator

object AnimatorUtils {

    /**
     * 设置View的纵向偏移（跟随手指，无动画）
     */
    fun setTranslationY(view: View, y: Float) {
        view.translationY = y
    }

    /**
     * 左右抖动，用于提示输入有误
     */
    fun showVibrateAnimator(view: View) {
        // The offsets shrink from 20 to 8 px on each side and end at 0, so the view settles where
        // it started.
        ObjectAnimator.ofFloat(view, "translationX", 0f, 20f, -20f, 15f, -15f, 8f, -8f, 0f)
            .setDuration(500)
            .start()
    }

    /**
     * 从start到end循环往复的整数动画，已启动；调用方用cancel()停止。
     */
    fun getValueAnimator(start: Int, end: Int, listener: ValueAnimator.AnimatorUpdateListener): ValueAnimator {
        val animator = ValueAnimator.ofInt(start, end)
        animator.duration = 1500
        animator.interpolator = LinearInterpolator()
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.RESTART
        animator.addUpdateListener(listener)
        animator.start()
        return animator
    }
}
