/*
 * Binds each alarm record to one item_alarm row, copying plate number, alarm type, alarm time,
 * over-speed value, duration and address into text views.
 */
package com.jaltelio.site_client.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.RecordBean

class AlarmAdapter(data: ArrayList<RecordBean>) :
    BaseQuickAdapter<RecordBean, BaseViewHolder>(R.layout.item_alarm, data) {
    override fun convert(helper: BaseViewHolder, item: RecordBean) {
        helper.setText(R.id.tv_id, item.plateNo)
        helper.setText(R.id.tv_status, item.type)
        helper.setText(R.id.tv_time, item.alarmTime)
        // The speed gets a km/h suffix with no space, so 12 shows as "12km/h".
        helper.setText(R.id.tv_speed, "${item.overSpeed}km/h")
        helper.setText(R.id.tv_cTime, item.duration)
        helper.setText(R.id.tv_address, item.address)
    }
}
