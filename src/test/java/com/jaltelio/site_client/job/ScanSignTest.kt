/*
 * Tests signing for a delivery that starts with a QR scan. scan() stores a generated QR image's
 * path in the "scanner.image" system property, grants the camera, starts CaptureActivity and
 * returns the intent of the screen the scan opens. cameraOff clears that property after each test.
 * A known code opens PrepareTaskDetailActivity, whose receive button hands the vehicle, task, task
 * id and order numbers to SignForTaskActivity. There, one uploaded photo and a confirm set the
 * task to state 5 with that photo's URL. An unknown code shows the server's message, and each
 * failing request is toasted without signing anything.
 */
package com.jaltelio.site_client.job

import android.Manifest
import android.content.Intent
import android.view.View
import com.google.gson.JsonObject
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.CaptureActivity
import com.jaltelio.site_client.activity.ErrorCodeActivity
import com.jaltelio.site_client.activity.PrepareTaskDetailActivity
import com.jaltelio.site_client.activity.SignForTaskActivity
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScanSignTest : AppTest() {

    /** Opens the scanner with the camera allowed and pointed at a QR code of [text]; the screen it opens. */
    private fun scan(text: String, opens: Class<*>): Intent {
        System.setProperty("scanner.image", SiteSteps.qrFile(text).path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        start(CaptureActivity::class.java)
        // Polls until the started screen is the expected one; the waitFor result is not asserted,
        // so a wrong screen shows up in next(opens).
        waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == opens.name }
        return next(opens)
    }

    @After
    fun cameraOff() {
        // Cleared so a later test's scanner does not find this test's image.
        System.clearProperty("scanner.image")
    }

    private fun task(taskNo: String): JsonObject =
        record("tasks", "taskNo", taskNo)

    @Test
    fun scannedTruckIsSignedForWithOnePhoto() {
        signIn()
        val prepare = start(PrepareTaskDetailActivity::class.java, scan("QR-RW200002", PrepareTaskDetailActivity::class.java))
        // The scanned text "QR-RW200002" reaches the detail screen as the bare task number
        // "RW200002".
        assertEquals("RW200002", prepare.intent.getStringExtra("taskNo"))
        waitFor { prepare.findViewById<View>(R.id.layBottom).visibility == View.VISIBLE }
        later()
        prepare.click(R.id.btnReceive)
        val extras = next(SignForTaskActivity::class.java)
        // The four extras are read in the order vehicleId, taskNo, taskId, orderNo and compared as
        // one list.
        assertEquals(listOf("502", "RW200002", "12", "DD100004"),
            listOf("vehicleId", "taskNo", "taskId", "orderNo").map { extras.getStringExtra(it) })

        val sign = start(SignForTaskActivity::class.java, extras)
        // One photo is picked through btnChoose; this screen has no grid.
        SiteSteps.pickPhotos(1) { sign.click(R.id.btnChoose) }
        assertTrue(waitFor { sign.uploadRequest?.isDisposed == true })
        val uploads = server.state().getAsJsonArray("uploads")
        assertEquals(1, uploads.size())
        sign.click(R.id.btnUpload)
        SiteSteps.confirm("确定签收？")
        // The sign request finishes after the click, so the server's record is polled until its
        // state reaches 5.
        assertTrue(waitFor { task("RW200002")["state"].asInt == 5 })
        assertEquals(uploads[0].asJsonObject["url"].asString, task("RW200002")["transportDocumentUrl"].asString)
    }

    @Test
    fun unknownCodeShowsTheServersMessage() {
        signIn()
        val error = start(ErrorCodeActivity::class.java, scan("QR-RW999999", ErrorCodeActivity::class.java))
        assertEquals("无法识别的二维码，请扫描车辆二维码", error.text(R.id.tvMsg))
    }

    @Test
    fun failedRequestsAreToldAndSignNothing() {
        signIn()
        // Each of the four requests the detail screen makes is failed alone in turn. Passing the
        // path as the assertion message names the request that went untold.
        for (path in listOf("/orderform/app/order/task/", "/orderform/app/orderState/101/getRecordList",
                "/orderform/app/orderState/101/getRecordInfo", "/orderform/app/order/101/getInfo")) {
            ShadowToast.reset()
            server.down.add(path)
            val prepare = start(PrepareTaskDetailActivity::class.java,
                Intent(app, PrepareTaskDetailActivity::class.java).putExtra("taskNo", "RW200002"))
            assertTrue(path, waitFor { toast() == DataServer.NETWORK_ERROR && !prepare.loadingDialog.isShowing })
            // Removed before the next round, so each round has exactly one failing request.
            server.down.remove(path)
        }

        val sign = start(SignForTaskActivity::class.java, Intent(app, SignForTaskActivity::class.java).putExtra("vehicleId", "502")
            .putExtra("taskNo", "RW200002").putExtra("taskId", "12").putExtra("orderNo", "DD100004"))
        ShadowToast.reset()
        server.down.add("/upload")
        SiteSteps.pickPhotos(1) { sign.click(R.id.btnChoose) }
        assertTrue(waitFor { toast() == DataServer.NETWORK_ERROR })
        // After the failed upload btnChoose is still visible, so the user can pick again.
        assertEquals(View.VISIBLE, sign.findViewById<View>(R.id.btnChoose).visibility)

        server.down.remove("/upload")
        // The retry succeeds once "/upload" answers again; the guard reset in pickPhotos lets the
        // gallery reopen at once.
        SiteSteps.pickPhotos(1) { sign.click(R.id.btnChoose) }
        assertTrue(waitFor { sign.uploadRequest?.isDisposed == true })
        ShadowToast.reset()
        server.down.add("/orderform/app/order/task/")
        sign.click(R.id.btnUpload)
        SiteSteps.confirm("确定签收？")
        assertTrue(waitFor { toast() == DataServer.NETWORK_ERROR && !sign.loadingDialog.isShowing })
        // The task stays at state 4 after the failed sign request.
        assertEquals(4, task("RW200002")["state"].asInt)
    }
}
