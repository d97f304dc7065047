package com.jaltelio.site_client.job

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.NoticeDetailActivity
import com.jaltelio.site_client.activity.NoticeListActivity
import com.jaltelio.site_client.adapter.NoticeAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL

class NoticeTest : AppTest() {

    private fun checkNum(id: Int) = record("notices", "id", id)["checkNum"].asInt

    @Test
    fun listOpensTheDetailWhichLoadsThePageAndMarksItRead() {
        signIn()
        val list = start(NoticeListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        val items = (rv.adapter as NoticeAdapter).data
        assertTrue(waitFor { items.map { it.id } == listOf(2, 3, 1) })
        val row = rv.row(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.imgUnRead).visibility)
        assertTrue(row.performClick())

        val intent = next(NoticeDetailActivity::class.java)
        assertEquals(2, intent.getIntExtra("id", -1))
        assertEquals(0, checkNum(2))
        val web = start(NoticeDetailActivity::class.java, intent).findViewById<WebView>(R.id.web)
        assertTrue(waitFor { checkNum(2) == 1 })
        val page = server.url() + "notify/noticeView/2"
        assertTrue(waitFor { shadowOf(web).lastLoadedUrl == page })
        assertTrue(URL(page).readText().contains(record("notices", "id", 2)["content"].asString))
    }
}
