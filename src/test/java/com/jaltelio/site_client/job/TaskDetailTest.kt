/*
 * Tests the task-detail screen. detail() opens it for a task number and waits until the number, an
 * order number and the node list are filled. The first test walks tasks in different states: the
 * completed one keeps a narrowed timeline, rejected and stopped ones show their reason panels, and
 * the signed one opens its transport document in the picture viewer and its plate on the map. On
 * the delivered one, the sign and reject buttons both lead to the scanner. The second test fails
 * each load in turn, then both loads during a pull-to-refresh, and checks that the toast, dialog
 * and refresh all end.
 */
package com.jaltelio.site_client.job

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.CaptureActivity
import com.jaltelio.site_client.activity.MapActivity
import com.jaltelio.site_client.activity.TaskDetailActivity
import com.jaltelio.site_client.adapter.TaskNodeAdapter
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import com.luck.picture.lib.PictureExternalPreviewActivity
import com.luck.picture.lib.entity.LocalMedia
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class TaskDetailTest : AppTest() {

    /** The detail screen of a task, as the task list, order detail or a message opens it. */
    private fun detail(taskNo: String): TaskDetailActivity {
        val screen = start(TaskDetailActivity::class.java, Intent(app, TaskDetailActivity::class.java).putExtra("taskNo", taskNo))
        waitFor {
            // All three must hold together: the task number alone can appear before the order and
            // node requests have answered.
            screen.text(R.id.tvTaskNo1) == taskNo && screen.text(R.id.tvOrderNo1).isNotEmpty() &&
                screen.findViewById<RecyclerView>(R.id.recyclerView).adapter != null
        }
        return screen
    }

    /**
     * True only for VISIBLE, so GONE and INVISIBLE both count as hidden.
     */
    private fun TaskDetailActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsTimelineReasonsDocumentsTruckAndScanEntries() {
        signIn()
        // Completed task: its nodes run 0..5 and 8..10; the timeline keeps 3..7.
        val completed = detail("RW200007")
        assertEquals("已完成", completed.text(R.id.tvOrderStatus))
        val nodes = (completed.findViewById<RecyclerView>(R.id.recyclerView).adapter as TaskNodeAdapter).data
        // Of nodes 0..5 and 8..10 only 3, 4 and 5 lie in 3..7, so the adapter holds exactly those,
        // in order.
        assertEquals(listOf(3, 4, 5), nodes.map { it.currentState })

        val rejected = detail("RW200005")
        assertEquals("已拒收", rejected.text(R.id.tvOrderStatus))
        assertTrue(rejected.shows(R.id.layoutReject))
        assertEquals("坍落度不符合要求，现场实测约100mm", rejected.text(R.id.tvRejectReason1))
        val terminated = detail("RW200006")
        assertTrue(terminated.shows(R.id.layoutStop))
        assertEquals("车辆故障，任务终止", terminated.text(R.id.tvStopReason1))

        // Signed task: its transport document opens in the picture viewer; the plate opens the map.
        val signed = detail("RW200004")
        assertTrue(signed.shows(R.id.tvLook))
        // The label counts the stored document URLs, one here.
        assertEquals("查看运输单据(1张)", signed.text(R.id.tvLook))
        // The picture viewer has its own 800 ms open guard, which later() does not cover, so it is
        // reset directly.
        SiteSteps.pictureGuardOff()
        signed.click(R.id.tvLook)
        val pictures = next(PictureExternalPreviewActivity::class.java).getParcelableArrayListExtra<LocalMedia>("previewSelectList")!!
        // The stored relative path "files/doc_rw200004.png" is shown resolved against the server's
        // base URL.
        assertEquals(listOf(server.url() + "files/doc_rw200004.png"), pictures.map { it.path })
        later()
        signed.click(R.id.tvPlantNo1)
        val map = next(MapActivity::class.java)
        // The map is opened with type "3" and the truck's plate, taken from the same task record.
        assertEquals("3", map.getStringExtra("type"))
        assertEquals("豫A2C661", map.getStringExtra("plateNo"))

        // Delivered task: sign and reject both start with a scan of the truck's code.
        val delivered = detail("RW200002")
        assertEquals("已送达", delivered.text(R.id.tvOrderStatus))
        assertTrue(delivered.shows(R.id.layBottom))
        later()
        delivered.click(R.id.btnReceive)
        // Each button starts CaptureActivity, not the sign or reject screen; the later() between
        // them gets past the fast-click guard.
        next(CaptureActivity::class.java)
        later()
        delivered.click(R.id.btnReject)
        next(CaptureActivity::class.java)
    }

    @Test
    fun failedLoadsAreToldAndEndTheDialogAndRefresh() {
        signIn()
        // Every load the screen makes is failed on its own; each must still produce the toast and
        // close the loading dialog.
        for (path in listOf("/orderform/app/order/task/", "/orderform/app/orderState/101/getRecordList",
                "/orderform/app/orderState/101/getRecordInfo", "/orderform/app/order/101/getInfo")) {
            ShadowToast.reset()
            server.down.add(path)
            val screen = start(TaskDetailActivity::class.java, Intent(app, TaskDetailActivity::class.java).putExtra("taskNo", "RW200002"))
            assertTrue(path, waitFor { toast() == DataServer.NETWORK_ERROR && !screen.loadingDialog.isShowing })
            server.down.remove(path)
        }

        // The screen is first loaded fully, so the failures below hit only the refresh.
        val screen = detail("RW200002")
        server.down.add("/orderform/app/order/task/")
        server.down.add("/orderform/app/orderState/")
        val refresh = screen.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoRefresh()
        // later() inside the poll advances the clock so the refresh animation can end; the state
        // must come back to None rather than stay refreshing.
        assertTrue(waitFor { later(); refresh.state == RefreshState.None && !screen.loadingDialog.isShowing })
    }
}
