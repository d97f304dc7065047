package com.jaltelio.site_client.job

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.OrderActivity
import com.jaltelio.site_client.adapter.OrderAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OrderListTest : AppTest() {

    /** Waits for the request in flight (the loading dialog closes), then for these rows. */
    private fun shows(screen: OrderActivity, vararg orders: String) = assertTrue(waitFor {
        !screen.loadingDialog.isShowing &&
            (screen.findViewById<RecyclerView>(R.id.recyclerView).adapter as OrderAdapter).data.map { it.orderNo } == orders.toList()
    })

    @Test
    fun allOrdersFilterByStateSearchBySiteAndReviewMode() {
        signIn()
        val all = start(OrderActivity::class.java, Intent(app, OrderActivity::class.java).putExtra("state", ""))
        assertEquals("全部订单", all.text(R.id.tvTitle))
        val everyOrder = arrayOf("DD100001", "DD100002", "DD100004", "DD100003", "DD100006", "DD100005")
        shows(all, *everyOrder)
        val row = all.findViewById<RecyclerView>(R.id.recyclerView).row(0)
        assertEquals("待审核", row.findViewById<TextView>(R.id.tvState).text.toString())

        all.click(R.id.layState)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        assertTrue(popup.contentView.findViewById<RecyclerView>(R.id.recyclerView).row(4).performClick())
        assertEquals("调度中", all.text(R.id.tvTitle))
        shows(all, "DD100004")

        all.click(R.id.imgSearch)
        all.search("")
        assertEquals("请输入工地名称", toast())
        all.search("龙湖金融岛")
        assertEquals("全部订单", all.text(R.id.tvTitle))
        shows(all, *everyOrder)
        all.search("碧桂园")
        shows(all)

        val review = start(OrderActivity::class.java, Intent(app, OrderActivity::class.java).putExtra("state", "0"))
        assertEquals("订单审核", review.text(R.id.tvTitle))
        shows(review, "DD100001")
    }
}
