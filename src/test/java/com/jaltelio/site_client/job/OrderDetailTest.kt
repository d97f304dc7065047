/*
 * Tests the order detail and scheduling info screens: cancelling a pending order, listing a
 * dispatching order's tasks, and failed requests. Cancelling runs through two dialogs read by
 * confirm, a question and then a success message. The list screen opened first must then reload to
 * show the order closed. The failure test adds paths to server.down in turn and uses failed to
 * wait for the dialog to close and the network-error toast. It resets the toast each time so the
 * next wait needs a new one, and a failed cancel must leave the order's state at 0.
 */
package com.jaltelio.site_client.job

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.BaseActivity
import com.jaltelio.site_client.activity.OrderActivity
import com.jaltelio.site_client.activity.OrderDetailActivity
import com.jaltelio.site_client.activity.OrderInfoActivity
import com.jaltelio.site_client.activity.TaskDetailActivity
import com.jaltelio.site_client.adapter.OrderAdapter
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class OrderDetailTest : AppTest() {

    /**
     * Returns the state of the order with this orderNo in server state; the tests expect 0 for the
     * pending order and 5 once it is cancelled.
     */
    private fun orderState(no: String) = record("orders", "orderNo", no)["state"].asInt

    /** The text of the latest dialog once it shows [text]; then taps its confirm button. */
    private fun confirm(text: String) {
        // Polls because the dialog appears only after a click or request; while no dialog or
        // content view exists the poll just fails.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.content)?.text?.toString() == text })
        // Taps the confirm button of whatever dialog is latest, which must still be the one that
        // showed the text.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick())
    }

    /**
     * Waits rather than reading once, since the text arrives only with the screen's request.
     */
    private fun <T : android.app.Activity> T.shows(id: Int, text: String) = assertTrue(waitFor { text(id) == text })

    @Test
    fun cancelClosesThePendingOrderAndReloadsTheList() {
        signIn()
        // An empty state extra opens the list of all orders, whose first row must be DD100001.
        val list = start(OrderActivity::class.java, Intent(app, OrderActivity::class.java).putExtra("state", ""))
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(waitFor { (rv.adapter as OrderAdapter).data.firstOrNull()?.orderNo == "DD100001" })
        assertTrue(rv.row(0).performClick())
        val detail = start(OrderDetailActivity::class.java, next(OrderDetailActivity::class.java))
        detail.shows(R.id.tvOrderStatus, "待审核")
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.bottomCheck).visibility)

        detail.click(R.id.btnCancel)
        confirm("确定要撤销此订单？")
        // The confirmed question sends the cancel; server state reaches 5 before the success
        // dialog is answered.
        assertTrue(waitFor { orderState("DD100001") == 5 })
        confirm("撤销成功!")
        // Answering the success dialog finishes the detail screen.
        assertTrue(detail.isFinishing)
        // OrderListEvent: the list reloads and shows the order closed.
        assertTrue(waitFor { (rv.adapter as OrderAdapter).data.firstOrNull()?.state == 5 })
        assertEquals("已关闭", rv.row(0).findViewById<TextView>(R.id.tvState).text.toString())
    }

    @Test
    fun dispatchingOrderListsItsTasksAndOpensTheSchedulingInfo() {
        signIn()
        val detail = start(OrderDetailActivity::class.java,
            Intent(app, OrderDetailActivity::class.java).putExtra("orderNo", "DD100004"))
        detail.shows(R.id.tvOrderStatus, "调度中")
        // The task count is shown as text, so it is compared with the string "3".
        detail.shows(R.id.tvTaskNumber, "3")
        val rv = detail.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("RW200003", rv.row(0).findViewById<TextView>(R.id.tvTaskNo).text.toString())
        assertTrue(rv.row(0).performClick())
        assertEquals("RW200003", next(TaskDetailActivity::class.java).getStringExtra("taskNo"))

        detail.click(R.id.layoutScheduling)
        // The intent the scheduling row fired is captured by next and used to start the info
        // screen.
        val info = start(OrderInfoActivity::class.java, next(OrderInfoActivity::class.java))
        info.shows(R.id.tvOrderStatus, "调度中")
        assertEquals("60", info.text(R.id.tvSchedulingAllCount))
        assertEquals("12", info.text(R.id.tvSchedulingCompletedCount))
        assertEquals("5#楼8层梁板", info.text(R.id.tvConstrucLocation))
    }

    /** Waits until the screen's loading dialog is closed and the network error was shown. */
    private fun failed(screen: BaseActivity) {
        assertTrue(waitFor { !screen.loadingDialog.isShowing && toast() == DataServer.NETWORK_ERROR })
        // Resetting the toast makes the next failed call wait for a new network-error toast
        // instead of matching this one.
        ShadowToast.reset()
    }

    @Test
    fun failedRequestsCloseTheDialogSaySoAndKeepWhatIsShown() {
        signIn()
        // Only the task path fails here, so the dispatching order's status still loads before the
        // failure toast is awaited.
        server.down.add("/orderform/app/order/task/")
        val dispatching = start(OrderDetailActivity::class.java,
            Intent(app, OrderDetailActivity::class.java).putExtra("orderNo", "DD100004"))
        dispatching.shows(R.id.tvOrderStatus, "调度中")
        failed(dispatching)

        val pending = start(OrderDetailActivity::class.java,
            Intent(app, OrderDetailActivity::class.java).putExtra("orderNo", "DD100001"))
        pending.shows(R.id.tvOrderStatus, "待审核")
        // The order path is added only after the pending order's status loaded, so the refresh and
        // then the cancel both fail.
        server.down.add("/orderform/app/order/")
        val refresh = pending.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoRefresh()
        assertTrue(waitFor { later(); refresh.state == RefreshState.None })
        failed(pending)
        later()
        pending.click(R.id.btnCancel)
        confirm("确定要撤销此订单？")
        failed(pending)
        // The failed cancel must have left the order unchanged on the server.
        assertEquals(0, orderState("DD100001"))

        val info = start(OrderInfoActivity::class.java,
            Intent(app, OrderInfoActivity::class.java).putExtra("orderNo", "DD100004"))
        failed(info)
        // Clearing every failing path lets the info screen's refresh load the status it could not
        // show at first.
        server.down.clear()
        val infoRefresh = info.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        infoRefresh.autoRefresh()
        info.shows(R.id.tvOrderStatus, "调度中")
        assertTrue(waitFor { later(); infoRefresh.state == RefreshState.None })
    }
}
