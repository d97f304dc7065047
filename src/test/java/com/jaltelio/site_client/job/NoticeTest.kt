/*
 * Checks the notice list and notice detail screens against the test server's notices. The first
 * test expects the list ordered as ids 2, 3, 1 with the first row unread. Opening that notice's
 * detail must raise its checkNum from 0 to 1 and load the server's noticeView page, whose body
 * holds the notice content. The second test pads the list to thirty-one notices and drives
 * load-more and refresh through a refused token and a failing path. Each must end with the
 * matching toast, and a detail opened while the path fails must close its loading dialog.
 */
package com.jaltelio.site_client.job

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.NoticeDetailActivity
import com.jaltelio.site_client.activity.NoticeListActivity
import com.jaltelio.site_client.adapter.NoticeAdapter
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

class NoticeTest : AppTest() {

    /**
     * Reads checkNum for the notice with this numeric id from server state; 0 means unread.
     */
    private fun checkNum(id: Int) = record("notices", "id", id)["checkNum"].asInt

    @Test
    fun listOpensTheDetailWhichLoadsThePageAndMarksItRead() {
        signIn()
        val list = start(NoticeListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        val items = (rv.adapter as NoticeAdapter).data
        // Waits for the three rows in this exact order, so row 0 is notice 2.
        assertTrue(waitFor { items.map { it.id } == listOf(2, 3, 1) })
        val row = rv.row(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.imgUnRead).visibility)
        assertTrue(row.performClick())

        val intent = next(NoticeDetailActivity::class.java)
        assertEquals(2, intent.getIntExtra("id", -1))
        // Tapping the row alone has not marked it read; only the detail screen started next does.
        assertEquals(0, checkNum(2))
        val web = start(NoticeDetailActivity::class.java, intent).findViewById<WebView>(R.id.web)
        assertTrue(waitFor { checkNum(2) == 1 })
        val page = server.url() + "notify/noticeView/2"
        assertTrue(waitFor { shadowOf(web).lastLoadedUrl == page })
        // Fetches the page URL directly to check that the server serves the notice's content
        // there.
        assertTrue(URL(page).readText().contains(record("notices", "id", 2)["content"].asString))
    }

    @Test
    fun aFailedOrRefusedRequestEndsTheDialogAndTheLoadingAndKeepsThePage() {
        signIn()
        val notices = server.state().getAsJsonArray("notices")
        // Twenty-eight copies of the first notice with ids 100 to 127 give thirty-one notices: the
        // first page shows thirty and load-more fetches the last.
        repeat(28) { i -> notices.add(notices[0].asJsonObject.deepCopy().apply { addProperty("id", 100 + i) }) }
        val list = start(NoticeListActivity::class.java)
        val refresh = list.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        val items = (list.findViewById<RecyclerView>(R.id.recyclerView).adapter as NoticeAdapter).data
        assertTrue(waitFor { items.size == 30 })

        val token = DataServer.mUserToken
        DataServer.mUserToken = "expired"
        refresh.autoLoadMore()
        list.ended(refresh, "登录已失效，请重新登录")
        DataServer.mUserToken = token
        server.down.add("/notify/notice")
        refresh.autoLoadMore()
        list.ended(refresh, DataServer.NETWORK_ERROR)
        server.down.remove("/notify/notice")
        refresh.autoLoadMore()
        // Only the recovered load-more adds the thirty-first row; the two failed ones left thirty.
        assertTrue(waitFor { later(); items.size == 31 && refresh.state == RefreshState.None })

        server.down.add("/notify/notice")
        ShadowToast.reset()
        refresh.autoRefresh()
        list.ended(refresh, DataServer.NETWORK_ERROR)
        ShadowToast.reset()
        val detail = start(NoticeDetailActivity::class.java, Intent(app, NoticeDetailActivity::class.java).putExtra("id", 2))
        assertTrue(waitFor { toast() == DataServer.NETWORK_ERROR })
        // The detail's loading dialog must be closed after its failed request.
        assertFalse(detail.loadingDialog.isShowing)
    }
}
