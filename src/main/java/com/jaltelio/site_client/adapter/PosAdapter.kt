/*
 * Lists map POI search results by title and snippet, marking the row whose layout position equals
 * currentPosition with the primary colour and a selected-place icon.
 */
package com.jaltelio.site_client.adapter

import android.view.View
import com.amap.api.services.core.PoiItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.site_client.R

class PosAdapter(data: MutableList<PoiItem>) :
    BaseQuickAdapter<PoiItem, BaseViewHolder>(R.layout.item_place, data){
    /**
     * Starts at -1, which matches no bound row; changing it repaints nothing until rows are bound
     * again.
     */
    var currentPosition: Int = -1


    override fun convert(helper: BaseViewHolder, item: PoiItem) {
        val potView:View = helper.getView(R.id.potView)
        helper.setText(R.id.tv_place, item.title)
        helper.setText(R.id.tv_address, item.snippet)

        if (currentPosition == helper.layoutPosition){
            helper.setTextColor(R.id.tv_place,context.resources.getColor(R.color.colorPrimary))
            potView.setBackgroundResource(R.mipmap.icon_place_selected)

        }else{
            helper.setTextColor(R.id.tv_place,context.resources.getColor(R.color.colorBlack))
            potView.setBackgroundResource(R.color.white)

        }
    }
}
