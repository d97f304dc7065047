/*
 * Binds one order card: number, creation time, enterprise, grade and ordered volume as text, a
 * coloured label for the numeric state, and two counters, dispatched vehicles and delivered
 * volume. Each counter appears only when its string value parses to a positive number.
 */
package com.jaltelio.site_client.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.OrderData

class OrderAdapter(data: MutableList<OrderData>) :
    BaseQuickAdapter<OrderData, BaseViewHolder>(R.layout.order_item, data) {
    override fun convert(holder: BaseViewHolder, item: OrderData) {
        holder.setText(R.id.tvNumber, item.orderNo)
        holder.setText(R.id.tvTime, item.createTime)

        holder.setText(R.id.tvComp, item.enterpriseName)
        // The grade gets a "C" prefix, so grade 30 shows as "C30".
        holder.setText(R.id.tvCG, "C" + item.grade)
        holder.setText(R.id.tvAmount, item.orderCubeCount)

        val dispatched = holder.getView<LinearLayout>(R.id.vehicle_layout)
        val countTask = holder.getView<TextView>(R.id.tvSendVehicle)

        val orderDoneLayout = holder.getView<LinearLayout>(R.id.llOrderDoneCount)
        val orderDoneCount = holder.getView<TextView>(R.id.tvOrderDoneCount)

        val state = holder.getView<TextView>(R.id.tvState)
        // States 0 to 5 each get a label and colour: orange for 0, blue for 1 to 3, green for 4
        // and red for 5.
        when (item.state) {
            0 -> {
                state.text = "待审核"
                state.setTextColor(context.resources.getColor(R.color.orderOrange))
            }
            1 -> {
                state.text = "计划安排中"
                state.setTextColor(context.resources.getColor(R.color.orderBlue))
            }
            2 -> {
                state.text = "实验室配比中"
                state.setTextColor(context.resources.getColor(R.color.orderBlue))
            }
            3 -> {
                state.text = "调度中"
                state.setTextColor(context.resources.getColor(R.color.orderBlue))
            }
            4 -> {
                state.text = "已完成"
                state.setTextColor(context.resources.getColor(R.color.orderGreen))
            }
            5 -> {
                state.text = "已关闭"
                state.setTextColor(context.resources.getColor(R.color.orderRed))
            }
        }

        try {
            if (item.countTask.toDouble() > 0) {
                countTask.text = item.countTask
                dispatched.visibility = View.VISIBLE
            } else {
                dispatched.visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            dispatched.visibility = View.INVISIBLE
        }
        try {
            // Same parsing as above, but a zero or unparsable delivered volume uses GONE, so its
            // row leaves the layout instead of staying as blank space.
            if (item.orderDoneCubeCount.toDouble() > 0) {
                orderDoneCount.text = item.orderDoneCubeCount
                orderDoneLayout.visibility = View.VISIBLE
            } else {
                orderDoneLayout.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            orderDoneLayout.visibility = View.GONE
        }
    }

}
