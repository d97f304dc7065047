/*
 * Shows alarm types as single-choice chips: the item with tag 1 is the selected one, a tap moves
 * that tag, and selectedType reads it back.
 */
package com.jaltelio.site_client.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.AlarmTypeBean

class AlarmTypeAdapter(list: MutableList<AlarmTypeBean>) :
    BaseQuickAdapter<AlarmTypeBean, BaseViewHolder>(R.layout.item_alarm_type, list) {

    override fun convert(helper: BaseViewHolder, item: AlarmTypeBean) {
        val tvName = helper.getView<TextView>(R.id.tv_name)
        tvName.text = item.name
        // Tag 1 draws white text on the blue background; any other value draws dark text on the
        // white one.
        if (item.tag == 1) {
            tvName.setTextColor(Color.parseColor("#FFFFFF"))
            tvName.setBackgroundResource(R.drawable.btn_blue_5)
        } else {
            tvName.setBackgroundResource(R.drawable.btn_white_5)
            tvName.setTextColor(Color.parseColor("#3F3F3F"))
        }

        // Clearing every tag first leaves at most one item selected, and the full refresh repaints
        // the old choice without its highlight.
        helper.itemView.setOnClickListener {
            for (bean in data) {
                bean.tag = 0
            }
            item.tag = 1
            notifyDataSetChanged()
        }
    }


    /**
     * Gives the type of the first tagged item, or an empty string if none is tagged.
     */
    val selectedType: String get() {
        for (bean in data){
            if (bean.tag==1){
                return bean.type
            }
        }
        return ""
    }
}
