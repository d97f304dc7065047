/*
 * Checks the feedback screen. Empty content is refused before any request. Picked photos are
 * uploaded, and their urls are joined into the saved feedback along with its type. A failed upload
 * leaves no photos for the next feedback. SiteSteps.pickPhotos drives the picker after the test
 * taps a tile of the photo grid.
 */
package com.jaltelio.site_client.job

import android.Manifest
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.SuggestActivity
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FeedbackTest : AppTest() {

    @Test
    fun feedbackNeedsContentAndIsSavedWithItsTypeAndPhotos() {
        signIn()
        val screen = start(SuggestActivity::class.java)
        // tvError selects the type that the server saves as "2" below.
        screen.click(R.id.tvError)
        later()
        // Refused on the spot, before any request.
        assertTrue(screen.findViewById<View>(R.id.flSubmit).performClick())
        assertEquals("请输入反馈内容", toast())

        // Camera and storage permissions are granted up front so the photo picker opens without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SiteSteps.pickPhotos(2) { screen.findViewById<RecyclerView>(R.id.recyclerView).row(0).performClick() }
        // The upload request being disposed marks the end of the upload, so the uploads are
        // counted only after that.
        assertTrue(waitFor { screen.uploadRequest?.isDisposed == true })
        val uploads = server.state().getAsJsonArray("uploads")
        assertEquals(2, uploads.size())
        screen.type(R.id.etContent, "扫码签收后任务列表没有刷新")
        later()
        screen.click(R.id.flSubmit)

        val feedbacks = server.state().getAsJsonArray("feedbacks")
        assertTrue(waitFor { feedbacks.size() == 1 })
        val saved = feedbacks[0].asJsonObject
        assertEquals("2", saved["type"].asString)
        assertEquals("扫码签收后任务列表没有刷新", saved["content"].asString)
        // imgUrl is the uploaded urls in upload order, joined by commas.
        assertEquals(uploads.joinToString(",") { it.asJsonObject["url"].asString }, saved["imgUrl"].asString)

        server.down.add("/upload")
        // With two photos in the grid, row 2 is the add tile.
        SiteSteps.pickPhotos(1) { screen.findViewById<RecyclerView>(R.id.recyclerView).row(2).performClick() }
        assertTrue(waitFor { toast() == DataServer.NETWORK_ERROR })
        // The grid is back to the add tile, and the next feedback carries no earlier batch.
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        later()
        screen.click(R.id.flSubmit)
        assertTrue(waitFor { feedbacks.size() == 2 })
        assertEquals("", feedbacks[1].asJsonObject["imgUrl"].asString)
    }
}
