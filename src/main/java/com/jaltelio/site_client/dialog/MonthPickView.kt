/*
 * Bottom sheet with year and month wheels that reports one whole month as a time range. The wheels
 * are set up in onViewCreated. Sure builds the range, dismisses the sheet and then calls the
 * single held callback, while close only dismisses. If setResultCallBack was never called, the
 * choice is dropped.
 */
package com.jaltelio.site_client.dialog

import android.os.Bundle
import android.view.View
import android.widget.NumberPicker
import com.jaltelio.common_library.base.BaseBottomDialogFragment
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.site_client.R
import java.util.Calendar

/**
 * 选择月份：确定时回调该月第一刻、最后一刻（yyyy-MM-dd HH:mm:ss）和显示用的 yyyy-MM
 */
class MonthPickView(bottomMargin: Int) :
    BaseBottomDialogFragment(ScreenUtils.dpToPx(5), bottomMargin), View.OnClickListener {

    override fun getLayoutRes(): Int =
        R.layout.month_pick_view

    private var resultCallBack: ResultCallBack? = null
    private lateinit var npYear: NumberPicker
    private lateinit var npMonth: NumberPicker

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    /**
     * Opens on the current month; years go back ten years.
     */
    private fun initView(view: View) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        npYear = view.findViewById(R.id.npYear)
        // For a current year Y the wheel runs from Y-10 to Y, eleven values. Wrapping is off, so
        // scrolling stops at both ends.
        npYear.minValue = year - 10
        npYear.maxValue = year
        npYear.value = year
        npYear.wrapSelectorWheel = false
        npMonth = view.findViewById(R.id.npMonth)
        npMonth.minValue = 1
        npMonth.maxValue = 12
        // Calendar months count from 0, so 1 is added to fit the 1-12 wheel.
        npMonth.value = calendar.get(Calendar.MONTH) + 1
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
     * For 2023-02 this answers "2023-02-01 00:00:00", "2023-02-28 23:59:59" and "2023-02".
     */
    private fun onSureClick() {
        val calendar = Calendar.getInstance()
        // clear drops the current time fields, so only the year, the month and day 1 are set
        // before the month length is asked for.
        calendar.clear()
        calendar.set(npYear.value, npMonth.value - 1, 1)
        // This gives 28 or 29 for February depending on the leap year, and 30 or 31 for the other
        // months.
        val lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        // %02d pads the month, so month 3 is written as 03.
        val showTime = String.format("%d-%02d", npYear.value, npMonth.value)
        this@MonthPickView.dismiss()
        resultCallBack?.onResultSure("$showTime-01 00:00:00", String.format("%s-%02d 23:59:59", showTime, lastDay), showTime)
    }

    interface ResultCallBack {
        fun onResultSure(beginTime: String, endTime: String, showTime: String)
    }

    /**
     * Only one callback is held; a later call replaces the earlier one.
     */
    fun setResultCallBack(resultCallBack: ResultCallBack) {
        this.resultCallBack = resultCallBack
    }
}
