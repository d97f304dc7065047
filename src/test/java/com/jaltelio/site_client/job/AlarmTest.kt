/*
 * Checks the alarm list against the server's alarms: paging by ten, filtering by a picked type and
 * by a typed plate, and how failed, repeated and refused loads end. The tests read the adapter's
 * data for what is loaded. The second test also reads the laid-out rows for what is on screen.
 * Waits that depend on the refresh layout call later() alongside idling the looper.
 */
package com.jaltelio.site_client.job

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.AlarmActivity
import com.jaltelio.site_client.adapter.AlarmAdapter
import com.jaltelio.site_client.dialog.AlarmPickView
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AlarmTest : AppTest() {

    @Test
    fun alarmsLoadPageByPageAndFilterByTypeAndPlate() {
        signIn()
        // Thirteen alarms: a full page of ten and three more.
        val alarms = server.state().getAsJsonArray("alarms")
        // Five copies of the third seeded alarm raise the count past one page; since the total is
        // thirteen, the seed holds eight.
        repeat(5) { alarms.add(alarms[2].deepCopy()) }
        val screen = start(AlarmActivity::class.java)
        fun rows() = (screen.findViewById<RecyclerView>(R.id.recyclerView).adapter as AlarmAdapter).data
        assertTrue(waitFor { rows().size == 10 })
        // Loading more asks for page two, which adds the remaining three rows to the first ten.
        screen.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoLoadMore()
        assertTrue(waitFor { later(); rows().size == 13 })

        later()
        screen.click(R.id.img_pick)
        val picker = shadowOf(app).latestPopupWindow.contentView as AlarmPickView
        picker.findViewById<RecyclerView>(R.id.recyclerView).row(1).performClick() // 违规卸料
        // One type row is ticked, and tvSure applies the filter; the result has only that type, on
        // two plates.
        picker.findViewById<View>(R.id.tvSure).performClick()
        waitFor { rows().isNotEmpty() }
        assertEquals(listOf("豫A2C661", "豫A9F035"), rows().map { it.plateNo })
        assertEquals(setOf("违规卸料"), rows().map { it.type }.toSet())

        // Typing a plate re-queries by itself, and the types returned differ from the one picked
        // before, so the type filter is not kept.
        screen.type(R.id.et_search, "豫A7M903")
        waitFor { rows().isNotEmpty() }
        assertEquals(listOf("超速报警", "偏离路线"), rows().map { it.type })
        assertEquals(setOf("豫A7M903"), rows().map { it.plateNo }.toSet())
        later()
        screen.click(R.id.img_clean)
        // Clearing the search field ends with a toast asking for a plate number.
        assertEquals("请输入车牌号查询", toast())
    }

    @Test
    fun aFailedOrRefusedLoadEndsTheSpinnerAndOnlyTheLatestQueryIsListed() {
        signIn()
        val alarms = server.state().getAsJsonArray("alarms")
        repeat(5) { alarms.add(alarms[2].deepCopy()) }
        val screen = start(AlarmActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val layout = screen.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        fun rows() = (list.adapter as AlarmAdapter).data
        fun shown() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tv_id)?.text?.toString() }
        val path = "/mapMonitor/siteMonitor/vehicleAlarmRecord"
        assertTrue(waitFor { rows().size == 10 })

        server.down.add(path)
        // With the path down, load-more fails: the error toast appears and the layout must return
        // to None instead of staying in its loading state.
        layout.autoLoadMore()
        assertTrue(waitFor { later(); toast() == DataServer.NETWORK_ERROR })
        assertTrue(waitFor { later(); layout.state == RefreshState.None })
        server.down.remove(path)
        layout.autoLoadMore()
        // After recovery the same page two loads again, giving 13 rows with nothing lost or
        // doubled.
        assertTrue(waitFor { later(); rows().size == 13 && layout.state == RefreshState.None })

        screen.type(R.id.et_search, "豫A7")
        // Two queries follow each other quickly; settle lets both answers arrive, and only the
        // rows of the second, full plate must remain.
        screen.type(R.id.et_search, "豫A7M903")
        waitFor { rows().isNotEmpty() }
        settle()
        assertEquals(listOf("超速报警", "偏离路线"), rows().map { it.type })

        // An empty tokens array drops the signed-in token on the server, so the next refresh is
        // refused as an expired login. The update is synchronized on the state, as record() is.
        synchronized(server.state()) { server.state().add("tokens", JsonArray()) }
        layout.autoRefresh()
        assertTrue(waitFor { later(); toast() == "登录已失效，请重新登录" })
        assertTrue(waitFor { later(); layout.state == RefreshState.None })
        // After the refused refresh, no rows are left on screen.
        assertEquals(emptyList<String>(), shown())
    }
}
