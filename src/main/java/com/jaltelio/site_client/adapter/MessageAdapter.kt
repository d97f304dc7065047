/*
 * Renders one message row: a type label picked from the numeric type code, an unread marker, the
 * content text and a time made by TimeUtils.displayTime from the item's date.
 */
package com.jaltelio.site_client.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.MessageItem

class MessageAdapter(data: MutableList<MessageItem>) : BaseQuickAdapter<MessageItem, BaseViewHolder>(
    R.layout.item_activity_message, data
) {

    override fun convert(holder: BaseViewHolder, item: MessageItem) {
        // Only codes 1–8 and 25–27 have a label; any other code shows none.
        when (item.type) {
            // The label is written on every bind, including the empty one, so a recycled row never
            // keeps an earlier message's label.
            1 -> holder.setText(R.id.tvType, "超速报警")
            2 -> holder.setText(R.id.tvType, "违反管控")
            3 -> holder.setText(R.id.tvType, "洒料报警")
            4 -> holder.setText(R.id.tvType, "偏离路线")
            5 -> holder.setText(R.id.tvType, "企业备案")
            6 -> holder.setText(R.id.tvType, "通行证")
            7 -> holder.setText(R.id.tvType, "砂浆罐报警")
            8 -> holder.setText(R.id.tvType, "平台临期提醒")
            25 -> holder.setText(R.id.tvType, "订单通知")
            26 -> holder.setText(R.id.tvType, "任务通知")
            27 -> holder.setText(R.id.tvType, "公告")
            else -> holder.setText(R.id.tvType, "")
        }

        val imgUnRead = holder.getView<ImageView>(R.id.imgUnRead)
        // A readState of 0 shows the unread marker; any other value hides it with GONE, so it
        // takes no space in the row.
        if (item.readState == 0) {
            imgUnRead.visibility = View.VISIBLE
        } else {
            imgUnRead.visibility = View.GONE
        }

        holder.setText(R.id.tvContent, item.content)
        holder.setText(R.id.tvTime, TimeUtils.displayTime(item.date))
    }
}
