package com.jaltelio.site_client.job

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.OrderActivity
import com.jaltelio.site_client.activity.OrderDetailActivity
import com.jaltelio.site_client.activity.OrderInfoActivity
import com.jaltelio.site_client.activity.TaskDetailActivity
import com.jaltelio.site_client.adapter.OrderAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class OrderDetailTest : AppTest() {

    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun orderState(no: String) = server.state().getAsJsonArray("orders")
        .map { it.asJsonObject }.first { it["orderNo"].asString == no }["state"].asInt

    private fun clickInLatestDialog(id: Int) {
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(id).performClick())
        settle()
    }

    @Test
    fun cancelClosesThePendingOrderAndReloadsTheList() {
        signIn()
        val list = start(OrderActivity::class.java, Intent(app, OrderActivity::class.java).putExtra("state", ""))
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("DD100001", (rv.adapter as OrderAdapter).data[0].orderNo)
        assertTrue(rv.row(0).performClick())
        val detail = start(OrderDetailActivity::class.java, next(OrderDetailActivity::class.java))
        assertEquals("待审核", detail.text(R.id.tvOrderStatus))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.bottomCheck).visibility)

        detail.click(R.id.btnCancel)
        assertEquals("确定要撤销此订单？", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.content).text.toString())
        clickInLatestDialog(R.id.btn_confirm)
        assertEquals(5, orderState("DD100001"))
        assertEquals("撤销成功!", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.content).text.toString())
        clickInLatestDialog(R.id.btn_confirm)
        assertTrue(detail.isFinishing)
        // OrderListEvent: the list reloads and shows the order closed.
        assertEquals("已关闭", rv.row(0).findViewById<TextView>(R.id.tvState).text.toString())
    }

    @Test
    fun dispatchingOrderListsItsTasksAndOpensTheSchedulingInfo() {
        signIn()
        val detail = start(OrderDetailActivity::class.java,
            Intent(app, OrderDetailActivity::class.java).putExtra("orderNo", "DD100004"))
        assertEquals("调度中", detail.text(R.id.tvOrderStatus))
        assertEquals("3", detail.text(R.id.tvTaskNumber))
        val rv = detail.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("RW200001", rv.row(0).findViewById<TextView>(R.id.tvTaskNo).text.toString())
        assertTrue(rv.row(0).performClick())
        assertEquals("RW200001", next(TaskDetailActivity::class.java).getStringExtra("taskNo"))

        detail.click(R.id.layoutScheduling)
        val info = start(OrderInfoActivity::class.java, next(OrderInfoActivity::class.java))
        assertEquals("调度中", info.text(R.id.tvOrderStatus))
        assertEquals("60", info.text(R.id.tvSchedulingAllCount))
        assertEquals("12", info.text(R.id.tvSchedulingCompletedCount))
        assertEquals("5#楼8层梁板", info.text(R.id.tvConstrucLocation))
    }
}
