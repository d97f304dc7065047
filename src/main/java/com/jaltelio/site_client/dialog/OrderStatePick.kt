/*
 * Shows order-state strings in a partial-shadow popup with the given value marked as selected and
 * item taps forwarded to the caller's listener. The list sits in the layout's RecyclerView, and
 * the popup is capped at half the screen height.
 */
package com.jaltelio.site_client.dialog

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.lxj.xpopup.impl.PartShadowPopupView
import com.jaltelio.common_library.utils.ScreenUtils
import com.jaltelio.site_client.R
import com.jaltelio.site_client.adapter.OrderStateAdapter

class OrderStatePick(
    context: Context,
    private val selectedValue: String?,
    private val list: List<String>,
    private val listener: OnItemClickListener?
) :
    PartShadowPopupView(context) {

    override fun onCreate() {
        super.onCreate()
        // Passes a new mutable copy, so changes the adapter makes do not touch the caller's list.
        val orderStateAdapter = OrderStateAdapter(list.toMutableList(), selectedValue)
        val recyclerView= findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter=orderStateAdapter
        orderStateAdapter.setSelectedValue(selectedValue)
        orderStateAdapter.setOnItemClickListener(listener)
    }

    override fun getMaxHeight(): Int {
        // Integer division, so a 1920-pixel screen gives a 960-pixel cap and an odd height rounds
        // down.
        return ScreenUtils.getScreenHeight()/2
    }

    override fun getImplLayoutId(): Int {
        return R.layout.order_state_pick
    }
}
