/*
 * Tests the reject screen opened from the delivery-detail screen. Submitting with no reason is
 * confirmed and then refused with a toast. Photos picked through the gallery are uploaded, and a
 * confirmed reject with a reason sets the task's server record to state 6, storing the reason and
 * the upload URLs. The second test makes the upload and then the reject request fail. Each failure
 * is toasted: the photo list stays empty and the task stays at state 4.
 */
package com.jaltelio.site_client.job

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.PrepareTaskDetailActivity
import com.jaltelio.site_client.activity.RejectTaskActivity
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ScanRejectTest : AppTest() {

    @Test
    fun rejectNeedsAReasonAndRejectsWithThePhotos() {
        signIn()
        // The screen a scan of the delivered truck opens.
        val prepare = start(PrepareTaskDetailActivity::class.java,
            Intent(app, PrepareTaskDetailActivity::class.java).putExtra("taskNo", "RW200002"))
        // The buttons in layBottom appear only after the task has loaded, so the test waits for
        // that before clicking.
        waitFor { prepare.findViewById<View>(R.id.layBottom).visibility == View.VISIBLE }
        later()
        prepare.click(R.id.btnReject)
        // next takes the intent that btnReject started, so the reject screen gets exactly the
        // extras the detail screen passed.
        val reject = start(RejectTaskActivity::class.java, next(RejectTaskActivity::class.java))

        // Each click that follows another needs later() first, or the fast-click guard swallows
        // it.
        later()
        reject.click(R.id.btnSubmit)
        SiteSteps.confirm("确定要拒签此任务么？")
        assertEquals("请填写拒签理由", toast())

        // Row 0 of the still empty photo grid is the cell that opens the gallery.
        SiteSteps.pickPhotos(2) { reject.findViewById<RecyclerView>(R.id.recyclerView).row(0).performClick() }
        // A finished upload is recognised by its request being disposed, which also happens on
        // completion without any toast.
        assertTrue(waitFor { reject.uploadRequest?.isDisposed == true })
        val uploads = server.state().getAsJsonArray("uploads")
        assertEquals(2, uploads.size())
        reject.type(R.id.etReason, "坍落度偏大，现场退回")
        later()
        reject.click(R.id.btnSubmit)
        SiteSteps.confirm("确定要拒签此任务么？")

        val task = record("tasks", "taskNo", "RW200002")
        assertTrue(waitFor { task["state"].asInt == 6 })
        assertEquals("坍落度偏大，现场退回", task["reason"].asString)
        // The stored document URL is the uploads' urls in order, joined by commas: uploads "a" and
        // "b" give "a,b".
        assertEquals(uploads.joinToString(",") { it.asJsonObject["url"].asString }, task["transportDocumentUrl"].asString)
    }

    @Test
    fun failedUploadAndRejectAreTold() {
        signIn()
        val reject = start(RejectTaskActivity::class.java, Intent(app, RejectTaskActivity::class.java).putExtra("vehicleId", "502")
            .putExtra("taskNo", "RW200002").putExtra("taskId", "12").putExtra("orderNo", "DD100004"))
        val grid = reject.findViewById<RecyclerView>(R.id.recyclerView)
        server.down.add("/upload")
        SiteSteps.pickPhotos(2) { grid.row(0).performClick() }
        assertTrue(waitFor { toast() == DataServer.NETWORK_ERROR })
        // The failed upload adds no photo: the list stays empty while the grid still has its one
        // gallery cell.
        assertEquals(0, reject.adapter.getList().size)
        assertEquals(1, grid.adapter!!.itemCount)

        // Cleared so the next waitFor matches the reject's toast, not the one left by the upload.
        ShadowToast.reset()
        server.down.add("/orderform/app/order/task/")
        reject.type(R.id.etReason, "坍落度偏大，现场退回")
        later()
        reject.click(R.id.btnSubmit)
        SiteSteps.confirm("确定要拒签此任务么？")
        assertTrue(waitFor { toast() == DataServer.NETWORK_ERROR && !reject.loadingDialog.isShowing })
        // The task stays at state 4, so the failed reject changed nothing on the server.
        assertEquals(4, record("tasks", "taskNo", "RW200002")["state"].asInt)
    }
}
