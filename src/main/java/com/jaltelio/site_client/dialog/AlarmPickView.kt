/*
 * Shows a popup list of alarm types, with the entry whose code equals the constructor's type
 * preselected. Reset clears every selection and Sure closes the popup and reports the adapter's
 * selected type through the registered callback.
 */
package com.jaltelio.site_client.dialog

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.impl.PartShadowPopupView
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.AlarmTypeAdapter
import com.jaltelio.site_client.model.response.AlarmTypeBean

class AlarmPickView(context: Context, private var type: String?) : PartShadowPopupView(context) {
    /**
     * Stays null until setResultCallBack is called; if so, Sure only dismisses and reports
     * nothing.
     */
    private var mResultCallBack: ResultCallBack? = null
    override fun getImplLayoutId(): Int {
        return R.layout.alarm_pick_view
    }

    override fun onCreate() {
        super.onCreate()
        val adapter = AlarmTypeAdapter(getTypeList().toMutableList())
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<TextView>(R.id.tvReset).setOnClickListener {
            // Clears every option, including the preselected one, so notifyDataSetChanged redraws
            // all rows.
            for (datum in adapter.data) {
                datum.tag = 0
            }
            adapter.notifyDataSetChanged()
        }
        findViewById<TextView>(R.id.tvSure).setOnClickListener {
            dismiss()
            mResultCallBack?.onResultSure(adapter.selectedType)
        }
    }

    // Builds the alarm type options, marking the one matching the current type as selected
    private fun getTypeList(): List<AlarmTypeBean> {
        val list = ArrayList<AlarmTypeBean>()
        list.add(AlarmTypeBean("洒料报警", "3", 0))
        list.add(AlarmTypeBean("违规卸料", "8", 0))
        list.add(AlarmTypeBean("偏离路线", "4", 0))
        list.add(AlarmTypeBean("超速报警", "1", 0))
        for (alarmTypeBean in list) {
            // Matches on the string code, so a null or unknown type leaves every tag at 0.
            if (alarmTypeBean.type == type) alarmTypeBean.tag = 1
        }
        return list
    }

    /**
     * Call before the user taps Sure for the result to be delivered.
     */
    fun setResultCallBack(resultCallBack: ResultCallBack) {
        mResultCallBack = resultCallBack
    }

    interface ResultCallBack {
        fun onResultSure(result: String)
    }
}
