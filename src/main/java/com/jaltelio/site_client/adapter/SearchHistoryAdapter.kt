/*
 * Shows past search terms as plain text rows, reusing the item_type_search layout with its arrow
 * hidden.
 */
package com.jaltelio.site_client.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.site_client.R

class SearchHistoryAdapter(list: ArrayList<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_type_search, list) {
    override fun convert(helper: BaseViewHolder, item: String) {
        helper.setText(R.id.tv_name, item)
        val imgIv = helper.getView<ImageView>(R.id.arrow_white)
        // The arrow is hidden on every bind, because history rows show only text.
        imgIv.visibility = View.GONE
    }
}
