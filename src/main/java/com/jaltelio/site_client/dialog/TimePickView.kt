/*
 * Bottom sheet with a date picker and a time picker that reports the chosen moment as one string.
 * The views are bound in onViewCreated. Sure formats both pickers, dismisses the sheet and calls
 * the held callback, while close only dismisses. With no callback set, the choice is dropped.
 */
package com.jaltelio.site_client.dialog

import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker
import com.jaltelio.common_library.base.BaseBottomDialogFragment
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.site_client.R

/**
 * 选择日期时间：确定时回调 yyyy-MM-dd HH:mm:ss（秒为00）
 */
class TimePickView(bottomMargin: Int) :
    BaseBottomDialogFragment(ScreenUtils.dpToPx(5), bottomMargin), View.OnClickListener {

    override fun getLayoutRes(): Int =
        R.layout.time_pick_view

    private var resultCallBack: ResultCallBack? = null
    private lateinit var datePicker: DatePicker
    private lateinit var timePicker: TimePicker

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    /**
     * Both pickers open on the current date and time, in 24-hour form.
     */
    private fun initView(view: View) {
        datePicker = view.findViewById(R.id.datePicker)
        timePicker = view.findViewById(R.id.timePicker)
        timePicker.setIs24HourView(true)
        view.findViewById<View>(R.id.sure).setOnClickListener(this)
        view.findViewById<View>(R.id.close).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.sure -> {
                onSureClick()
            }

            R.id.close -> {
                this.dismiss()
            }
        }
    }

    /**
     * currentHour and currentMinute are deprecated from API 23 but also work below it, where hour
     * and minute do not exist.
     */
    @Suppress("DEPRECATION")
    private fun onSureClick() {
        // DatePicker months start at 0, so month 0 is written as 01; the seconds are always 00.
        val result = String.format("%d-%02d-%02d %02d:%02d:00", datePicker.year, datePicker.month + 1,
            datePicker.dayOfMonth, timePicker.currentHour, timePicker.currentMinute)
        this@TimePickView.dismiss()
        resultCallBack?.onResultSure(result)
    }

    interface ResultCallBack {
        fun onResultSure(result: String)
    }

    /**
     * Only one callback is held; a later call replaces the earlier one.
     */
    fun setResultCallBack(resultCallBack: ResultCallBack) {
        this.resultCallBack = resultCallBack
    }
}
