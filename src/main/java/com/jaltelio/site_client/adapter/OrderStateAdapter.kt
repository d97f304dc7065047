/*
 * Lists state names and draws the one equal to selectedValue in the primary colour, the rest in
 * colorBlack3.
 */
package com.jaltelio.site_client.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.site_client.R

class OrderStateAdapter(data: MutableList<String>, selectedValue: String?) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_text, data) {

    private var selectedValue: String? = selectedValue

    override fun convert(holder: BaseViewHolder, item: String) {
        val text = holder.getView<TextView>(R.id.text)
        text.text = item
        // Kotlin == compares string content; a null selectedValue matches no item, so nothing is
        // highlighted.
        if (item == selectedValue){
            text.setTextColor(context.resources.getColor(R.color.colorPrimary))
        }else{
            text.setTextColor(context.resources.getColor(R.color.colorBlack3))
        }
    }

    fun setSelectedValue(value: String?) {
        // Redraws every row, since both the old and the new highlighted item need repainting.
        selectedValue = value
        notifyDataSetChanged()
    }
}
