/*
 * Small standalone Android helpers with no shared state: text colour from a resource, toasts
 * through the application context, enabled-state dimming, showing and hiding the soft keyboard,
 * dp/px conversion by system density, screen size in pixels, and removing one character from a
 * string.
 */
package com.jaltelio.site_client.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.jaltelio.site_client.MyApplication

// 设置颜色
fun TextView.setTxtColor(context: Context?, @ColorRes color: Int) {
    // A null context leaves the text colour unchanged instead of failing.
    if (context == null) return
    this.setTextColor(ContextCompat.getColor(context, color))
}

fun String.show(length: Int = Toast.LENGTH_SHORT) {
    // Uses the application instance, so a toast can be shown from code that holds no activity.
    Toast.makeText(MyApplication.instance, this, length).show()
}

// 切换视图的透明度与可用状态
fun View.boostAlphaEnable(enable: Boolean) {
    if (enable) {
        alpha = 1F
        this.isEnabled = true
    } else {
        // Disabled views are drawn at half opacity as well as rejecting input, so the state is
        // visible.
        alpha = 0.5F
        this.isEnabled = false
    }
}

//显示键盘
fun Activity.showKeyboard() {
    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    var view = this.currentFocus
    // With nothing focused, a new view is made focusable and asked to take focus so showSoftInput
    // has a target.
    if (view == null) {
        view = View(this)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.requestFocus()
    }
    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
}

//隐藏键盘
fun Activity.hideKeyboard() {
    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    var view = this.currentFocus
    if (view == null) {
        view = View(this)
    }
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
 */
fun dp2px(dpValue: Float): Int {
    val scale = Resources.getSystem().displayMetrics.density
    // Adding 0.5 before truncating rounds positive results to the nearest pixel, e.g. density 2.75
    // and 10dp gives 27.5 + 0.5 = 28.
    return (dpValue * scale + 0.5f).toInt()
}

/***
 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
 */
fun px2dp(pxValue: Float): Int {
    val scale = Resources.getSystem().displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
}

fun Context.getScreenWidth():Int{
    val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    //创建一个DisplayMetrics对象
    val outMetrics = DisplayMetrics()
    //获取屏幕的宽和高
    wm.defaultDisplay.getMetrics(outMetrics)
    //屏幕宽度（像素）
    return outMetrics.widthPixels
}

fun Context.getScreenHeight():Int{
    val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    //创建一个DisplayMetrics对象
    val outMetrics = DisplayMetrics()
    //获取屏幕的宽和高
    wm.defaultDisplay.getMetrics(outMetrics)
    //屏幕高度（像素）
    return outMetrics.heightPixels
}

//去掉字符串指定的字符
fun String.delete(delStr: Char):String{
    // Every occurrence of delStr is dropped and the other characters keep their order; an empty
    // receiver returns an empty string.
    var str = ""
    for (c in this) {
        if (c != delStr) {
            str += c
        }
    }
    return str
}
