/*
 * Renders a list of strings as option rows whose icon is checked when the item is in optionValues,
 * so several rows can be checked at once. The adapter holds the current selection, and
 * setOptionValue swaps it and redraws every row.
 */
package com.jaltelio.common_library.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.common_library.R

class MultipleOptionAdapter(data: ArrayList<String>, private var optionValues:List<String>)
    :BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_option,data) {
    override fun convert(helper: BaseViewHolder, item: String) {
        val imgOption = helper.getView<ImageView>(R.id.imgOption)
        val txtOption = helper.getView<TextView>(R.id.txtOption)
        // Membership is tested by string equality, so duplicate labels share one checked state.
        if(optionValues.contains(item)){
            imgOption.setImageResource(R.mipmap.icon_retc_checked)
        }else{
            imgOption.setImageResource(R.mipmap.icon_retc_normal)
        }
        txtOption.text=item
    }

    fun setOptionValue(value:ArrayList<String>){
        optionValues=value
        notifyDataSetChanged()
    }
}
