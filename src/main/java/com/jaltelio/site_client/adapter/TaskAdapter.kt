package com.jaltelio.site_client.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.TaskListData

/**
 * Task rows. showOrder adds the order line (order number, site, grade): TaskActivity lists tasks
 * of many orders and passes true; OrderDetailActivity lists the tasks of one order and passes
 * false.
 */
class TaskAdapter(list: MutableList<TaskListData>, private val showOrder: Boolean) :
    BaseQuickAdapter<TaskListData, BaseViewHolder>(R.layout.item_task, list) {

    override fun convert(holder: BaseViewHolder, item: TaskListData) {
        holder.setText(R.id.tvTaskNo, item.taskNo)
        holder.setText(R.id.tvState, getStateText(item.state, item.siteFinishState))
        holder.getView<View>(R.id.layOrder).visibility = if (showOrder) View.VISIBLE else View.GONE
        holder.setText(R.id.tvOrderNo, item.orderNo)
        holder.setText(R.id.tvSiteName, "${item.siteName}  C${item.grade}")
        holder.setText(R.id.tvPlateNo, if (item.selfNo.isNullOrEmpty()) item.plateNo else "${item.plateNo} | ${item.selfNo}")
        holder.setText(R.id.tvDriverName, item.driverName)
        holder.setText(R.id.tvCount, "${item.taskCubeCount}m³")
        holder.setText(R.id.tvTime, item.createTime)
    }

    /**
     * Same labels as the task detail screen; state 10 takes the site-side state.
     */
    private fun getStateText(state: Int, siteFinishState: Int): String = when (state) {
        0 -> "生产中"
        1 -> "待装料"
        2 -> "装料中"
        3 -> "运输中"
        4 -> "已送达"
        5 -> "已签收"
        6 -> "已拒收"
        7 -> "已终止"
        8 -> "卸料中"
        9 -> "返程中"
        10 -> when (siteFinishState) {
            5 -> "已签收"
            6 -> "已拒收"
            7 -> "已终止"
            10 -> "已完成"
            else -> ""
        }
        else -> ""
    }
}
