/*
 * Renders the timeline of one task as a list, with one row per TaskTimeNode. convert turns each
 * node's currentState code into a fixed label and picks which timestamp to show: endTime for codes
 * 0 and 1, startTime for every other code. Only codes 1, 3 and 4 show a duration line, and that
 * figure is read from the element just before the row in data rather than from the row's own node.
 * The top connector is hidden only on row 0, so the timeline starts without a line above its first
 * entry.
 */
package com.jaltelio.site_client.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaltelio.common_library.utils.TimeUtils
import com.jaltelio.site_client.R
import com.jaltelio.site_client.model.response.TaskTimeNode

class TaskNodeAdapter(data: MutableList<TaskTimeNode>) :
    BaseQuickAdapter<TaskTimeNode, BaseViewHolder>(R.layout.task_detail_item_node, data) {
    @SuppressLint("SetTextI18n")
    override fun convert(holder: BaseViewHolder, item: TaskTimeNode) {
        // A code outside 0 to 10 matches no branch. The row then keeps whatever label, date, time
        // and duration visibility its recycled holder showed last.
        var currentState = item.currentState
        val start = item.startTime
        val finish = item.endTime

        val tvDate = holder.getView<TextView>(R.id.tvDate)
        val tvTime = holder.getView<TextView>(R.id.tvTime)
        val tvStateDesc = holder.getView<TextView>(R.id.tvStateDesc)
        val tvDuration = holder.getView<TextView>(R.id.tvDuration)

        // Durations are taken from the previous node in the list
        when (currentState) {
            0 -> {
                tvStateDesc.text = "车辆已安排"
                // Codes 0 and 1 describe completed events, so they show the node's endTime. Every
                // later code shows startTime.
                tvDate.text = TimeUtils.getDate(finish)
                tvTime.text = TimeUtils.getTime(finish)
                // Every branch sets the duration visibility explicitly, because a holder that last
                // showed a duration can be reused for a row that must not show one.
                tvDuration.visibility = View.GONE
            }
            1 -> {
                tvStateDesc.text = "已完成生产"
                tvDate.text = TimeUtils.getDate(finish)
                tvTime.text = TimeUtils.getTime(finish)
                // Row 0 has no earlier node, so its duration is hidden instead of reading data at
                // index -1.
                if (holder.layoutPosition > 0) {
                    tvDuration.visibility = View.VISIBLE
                    // For example, a code 1 node at position 2 whose node at position 1 has a
                    // duration of 12 shows 12 inside this production-time text.
                    tvDuration.text = "生产耗时${data[holder.layoutPosition - 1].duration}分钟"
                } else {
                    tvDuration.visibility = View.GONE
                }
            }
            2 -> {
                tvStateDesc.text = "到达装料口"
                tvDate.text = TimeUtils.getDate(start)
                tvTime.text = TimeUtils.getTime(start)
                tvDuration.visibility = View.GONE
            }
            3 -> {
                tvStateDesc.text = "已完成装料，开始运输"
                tvDate.text = TimeUtils.getDate(start)
                tvTime.text = TimeUtils.getTime(start)
                if (holder.layoutPosition > 0) {
                    tvDuration.visibility = View.VISIBLE
                    // The same lookup as above: the loading time shown on this row is the duration
                    // stored on the previous node.
                    tvDuration.text = "装料耗时${data[holder.layoutPosition - 1].duration}分钟"
                } else {
                    tvDuration.visibility = View.GONE
                }
            }
            4 -> {
                tvStateDesc.text = "到达目的地"
                tvDate.text = TimeUtils.getDate(start)
                tvTime.text = TimeUtils.getTime(start)
                if (holder.layoutPosition > 0) {
                    tvDuration.visibility = View.VISIBLE
                    // The transport time is likewise read from the previous node, so the order of
                    // data must follow the timeline for these figures to line up.
                    tvDuration.text = "运输时长${data[holder.layoutPosition - 1].duration}分钟"
                } else {
                    tvDuration.visibility = View.GONE
                }
            }
            5 -> {
                tvStateDesc.text = "已签收"
                tvDate.text = TimeUtils.getDate(start)
                tvTime.text = TimeUtils.getTime(start)
                tvDuration.visibility = View.GONE
            }
            6 -> {
                tvStateDesc.text = "已拒收"
                tvDate.text = TimeUtils.getDate(start)
                tvTime.text = TimeUtils.getTime(start)
                tvDuration.visibility = View.GONE
            }
            7 -> {
                tvStateDesc.text = "已终止"
                tvDate.text = TimeUtils.getDate(start)
                tvTime.text = TimeUtils.getTime(start)
                tvDuration.visibility = View.GONE
            }
            8 -> {
                tvStateDesc.text = "开始卸料"
                tvDate.text = TimeUtils.getDate(start)
                tvTime.text = TimeUtils.getTime(start)
                tvDuration.visibility = View.GONE
            }
            9 -> {
                tvStateDesc.text = "已完成卸料,开始返程"
                tvDate.text = TimeUtils.getDate(start)
                tvTime.text = TimeUtils.getTime(start)
                tvDuration.visibility = View.GONE
            }
            10 -> {
                tvStateDesc.text = "任务完成"
                tvDate.text = TimeUtils.getDate(start)
                tvTime.text = TimeUtils.getTime(start)
                tvDuration.visibility = View.GONE
            }
        }
        val dividerTop = holder.getView<View>(R.id.dividerTop)
        val dividerBottom = holder.getView<View>(R.id.dividerBottom)
        when {
            // Uses layoutPosition here as well as for the previous-node lookups, so both depend on
            // where the holder sits in the current layout.
            holder.layoutPosition == 0 -> {
                dividerTop.visibility = View.GONE
            }
            // A recycled first-row holder gets its connector back on any later row.
            else -> {
                dividerTop.visibility = View.VISIBLE
            }
        }
    }

}
