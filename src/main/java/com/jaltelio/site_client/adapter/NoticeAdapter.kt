/*
 * Binds a notice row: title, publish time through TimeUtils.displayTime, and an unread marker
 * driven by checkNum.
 */
package com.jaltelio.site_client.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.NoticeItem

class NoticeAdapter(data: MutableList<NoticeItem>) :
    BaseQuickAdapter<NoticeItem, BaseViewHolder>(R.layout.item_fragment_notice, data) {
    override fun convert(holder: BaseViewHolder, item: NoticeItem) {
        val imgUnRead = holder.getView<ImageView>(R.id.imgUnRead)
        // A checkNum of 0 counts as unread and shows the marker; any other value hides it.
        if (item.checkNum == 0) {
            imgUnRead.visibility = View.VISIBLE
        } else {
            imgUnRead.visibility = View.GONE
        }
        // The title id comes from the common library's R class, so the layout uses a view id
        // declared in that module.
        holder.setText(com.jaltelio.common_library.R.id.tvTitle, item.title)
        holder.setText(R.id.tvTime, TimeUtils.displayTime(item.publishTime))
    }
}
