/*
 * Renders strings as radio-style rows where only the item equal to optionValue shows the selected
 * circle, with preStr put before each label. setOptionValue replaces the single selection and
 * redraws all rows.
 */
package com.jaltelio.common_library.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.common_library.R

/**
 * 单选
 */
class SingleOptionAdapter(data: ArrayList<String>, private var optionValue:String?,private val preStr: String?)
    :BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_option,data) {
    override fun convert(helper: BaseViewHolder, item: String) {
        val imgOption = helper.getView<ImageView>(R.id.imgOption)
        val txtOption = helper.getView<TextView>(R.id.txtOption)
        // A null optionValue matches no item, so every row shows as unselected.
        if(item==optionValue){
            imgOption.setImageResource(R.mipmap.cb_circle_selected)
        }else{
            imgOption.setImageResource(R.mipmap.cb_circle_un_select)
        }
        // A null preStr shows the item alone.
        txtOption.text=(preStr ?: "")+item
    }

    /**
     * All rows are rebound because both the old and the new selected row change icon.
     */
    fun setOptionValue(value:String?){
        optionValue=value
        notifyDataSetChanged()
    }
}
