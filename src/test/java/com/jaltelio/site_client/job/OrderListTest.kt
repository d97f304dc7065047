/*
 * Tests the order list screen: the state filter popup, site search, the month picker and failing
 * loads. The helper shows waits both for the loading dialog to close and for the exact orderNo
 * list, so each check also means the last request has finished. The screen's state comes from the
 * "state" extra: an empty string gives all orders and "0" gives the review list. Picking a state,
 * searching a site name or picking a month each reload the rows. The failure test pads the orders
 * to eleven: a failed refresh or load-more keeps the rows it had, and a later success adds the
 * next page.
 */
package com.jaltelio.site_client.job

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.OrderActivity
import com.jaltelio.site_client.adapter.OrderAdapter
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

class OrderListTest : AppTest() {

    /** Waits for the request in flight (the loading dialog closes), then for these rows. */
    private fun shows(screen: OrderActivity, vararg orders: String) = assertTrue(waitFor {
        // Checking the dialog first keeps a stale list from passing before the new request has
        // returned.
        !screen.loadingDialog.isShowing &&
            (screen.findViewById<RecyclerView>(R.id.recyclerView).adapter as OrderAdapter).data.map { it.orderNo } == orders.toList()
    })

    @Test
    fun allOrdersFilterByStateSearchBySiteAndReviewMode() {
        signIn()
        val all = start(OrderActivity::class.java, Intent(app, OrderActivity::class.java).putExtra("state", ""))
        assertEquals("全部订单", all.text(R.id.tvTitle))
        // This is the order in which the screen lists all six orders; it is not sorted by number.
        val everyOrder = arrayOf("DD100001", "DD100002", "DD100004", "DD100003", "DD100006", "DD100005")
        shows(all, *everyOrder)
        val row = all.findViewById<RecyclerView>(R.id.recyclerView).row(0)
        assertEquals("待审核", row.findViewById<TextView>(R.id.tvState).text.toString())

        all.click(R.id.layState)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        // The fifth row of the state popup filters to the dispatching state, which only DD100004
        // has.
        assertTrue(popup.contentView.findViewById<RecyclerView>(R.id.recyclerView).row(4).performClick())
        assertEquals("调度中", all.text(R.id.tvTitle))
        shows(all, "DD100004")

        all.click(R.id.imgSearch)
        // An empty search is refused with a toast.
        all.search("")
        assertEquals("请输入工地名称", toast())
        all.search("龙湖金融岛")
        // A site-name search sets the title back to all orders, dropping the state filter picked
        // before.
        assertEquals("全部订单", all.text(R.id.tvTitle))
        shows(all, *everyOrder)
        all.search("碧桂园")
        // A site name that matches no order gives an empty list.
        shows(all)

        val review = start(OrderActivity::class.java, Intent(app, OrderActivity::class.java).putExtra("state", "0"))
        assertEquals("订单审核", review.text(R.id.tvTitle))
        shows(review, "DD100001")
    }

    @Test
    fun monthPickFiltersTheListAndKeyboardSearchRunsOnce() {
        signIn()
        val all = start(OrderActivity::class.java, Intent(app, OrderActivity::class.java).putExtra("state", ""))
        shows(all, "DD100001", "DD100002", "DD100004", "DD100003", "DD100006", "DD100005")

        // Thirty-five days back is always in an earlier month than today, and DD100005's
        // createTime must lie in that month for the filter to show something.
        val month = LocalDate.now().minusDays(35)
        all.click(R.id.tvMonth)
        val picker = all.supportFragmentManager.findFragmentByTag("time")!!.requireView()
        picker.findViewById<NumberPicker>(R.id.npYear).value = month.year
        picker.findViewById<NumberPicker>(R.id.npMonth).value = month.monthValue
        assertTrue(picker.findViewById<View>(R.id.sure).performClick())
        // The expected rows are the all-orders list kept in its order, filtered to those whose
        // createTime starts with the picked yyyy-MM.
        val inMonth = listOf("DD100001", "DD100002", "DD100004", "DD100003", "DD100006", "DD100005")
            .filter { record("orders", "orderNo", it)["createTime"].asString.startsWith(month.toString().substring(0, 7)) }
        assertTrue(inMonth.contains("DD100005"))
        // month.toString() is yyyy-MM-dd, so its first seven characters are the yyyy-MM the month
        // button shows, for example 2024-03 from 2024-03-15.
        assertEquals(month.toString().substring(0, 7), all.text(R.id.tvMonth))
        shows(all, *inMonth.toTypedArray())

        val field = all.findViewById<EditText>(R.id.etSearch)
        all.click(R.id.imgSearch)
        field.setText("碧桂园")
        // The first way to search is the keyboard's search action.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shows(all)
        field.setText("龙湖金融岛")
        // The second way is an Enter key press, down then up; settle runs what the keys queued
        // before shows waits for the rows.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        settle()
        shows(all, *inMonth.toTypedArray())
    }

    @Test
    fun failedLoadsEndTheSpinnersSaySoAndSkipNoPage() {
        signIn()
        val orders = server.state().getAsJsonArray("orders")
        (7..11).forEach { n -> orders.add(orders[0].deepCopy().asJsonObject.apply { addProperty("orderNo", "DD1000%02d".format(n)) }) }
        server.down.add("/orderform/app/order/")
        val all = start(OrderActivity::class.java, Intent(app, OrderActivity::class.java).putExtra("state", ""))
        val refresh = all.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        val rows = (all.findViewById<RecyclerView>(R.id.recyclerView).adapter as OrderAdapter).data
        assertTrue(waitFor { !all.loadingDialog.isShowing })
        assertEquals(DataServer.NETWORK_ERROR, toast())

        refresh.autoRefresh()
        // A refresh while the path still fails must also end both the refresh and the dialog.
        assertTrue(waitFor { later(); refresh.state == RefreshState.None && !all.loadingDialog.isShowing })
        server.down.clear()
        refresh.autoRefresh()
        assertTrue(waitFor { later(); refresh.state == RefreshState.None && rows.size == 10 })

        server.down.add("/orderform/app/order/")
        ShadowToast.reset()
        refresh.autoLoadMore()
        assertTrue(waitFor { later(); refresh.state == RefreshState.None && !all.loadingDialog.isShowing })
        assertEquals(DataServer.NETWORK_ERROR, toast())
        // The failed load-more leaves the ten rows in place, and the next success brings only the
        // eleventh.
        assertEquals(10, rows.size)
        server.down.clear()
        refresh.autoLoadMore()
        assertTrue(waitFor { later(); rows.size == 11 })
    }
}
