/*
 * Drives the message list screen against the test server's messages. The first test checks that
 * tapping a row opens the linked task or order detail and flips that message's readState in server
 * state, and that clear-all depends on DataServer.mUnReadMessageCount. The second test makes
 * requests fail, first by swapping the token and then by adding the message path to server.down.
 * Each load-more, read-mark, clear-all or refresh must then end with the loading stopped and the
 * matching toast. Reads of server state go through the two helpers at the top.
 */
package com.jaltelio.site_client.job

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.MessageListActivity
import com.jaltelio.site_client.activity.OrderDetailActivity
import com.jaltelio.site_client.activity.TaskDetailActivity
import com.jaltelio.site_client.adapter.MessageAdapter
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MessageTest : AppTest() {

    /**
     * Finds the message record with this id in server state and returns its readState, which the
     * tests expect to move from 0 to 1 once its row is tapped.
     */
    private fun readState(id: String) = record("messages", "id", id)["readState"].asInt

    /**
     * Locks the shared state object while counting, so the count is not taken while another holder
     * of that lock edits the array; 0 means every message is read.
     */
    private fun unread() = synchronized(server.state()) {
        server.state().getAsJsonArray("messages").count { it.asJsonObject["readState"].asInt == 0 }
    }

    @Test
    fun tapMarksReadAndOpensItsTaskOrOrderAndClearAllNeedsAnUnreadCount() {
        signIn()
        val screen = start(MessageListActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val items = (rv.adapter as MessageAdapter).data
        // All nine messages must be in before rows are looked up by their index in the adapter
        // data.
        assertTrue(waitFor { items.size == 9 })

        val task = rv.row(items.indexOfFirst { it.id == "m1002" })
        assertEquals("任务通知", task.findViewById<TextView>(R.id.tvType).text.toString())
        assertTrue(task.performClick())
        assertEquals("RW200002", next(TaskDetailActivity::class.java).getStringExtra("taskNo"))
        // The read mark is sent after navigation, so the test polls server state instead of
        // checking once after the click.
        assertTrue(waitFor { readState("m1002") == 1 })

        assertTrue(rv.row(items.indexOfFirst { it.id == "m1001" }).performClick())
        assertEquals("DD100001", next(OrderDetailActivity::class.java).getStringExtra("orderNo"))
        assertTrue(waitFor { readState("m1001") == 1 })

        // Without a stored unread count nothing is sent.
        screen.click(R.id.flCleanMsg)
        assertEquals("没有可清除的消息", toast())
        // Two messages were just marked read, so three unread remain: the refused clear-all
        // changed none.
        assertEquals(3, unread())

        // The count MainActivity stores from getMsgUnreadCount.
        DataServer.mUnReadMessageCount = 3
        screen.click(R.id.flCleanMsg)
        assertTrue(waitFor { unread() == 0 })
        // The list reloads after clearing and must still hold all nine rows, each now read.
        assertTrue(waitFor { items.size == 9 && items.all { it.readState == 1 } })
    }

    @Test
    fun aFailedOrRefusedRequestEndsTheDialogAndTheLoadingAndKeepsThePage() {
        signIn()
        val messages = server.state().getAsJsonArray("messages")
        // Two copies of the first message with new ids make eleven messages, so the first page
        // fills with ten and a load-more has one more to fetch.
        repeat(2) { i -> messages.add(messages[0].asJsonObject.deepCopy().apply { addProperty("id", "m900$i") }) }
        val screen = start(MessageListActivity::class.java)
        val refresh = screen.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val items = (rv.adapter as MessageAdapter).data
        assertTrue(waitFor { items.size == 10 })

        val token = DataServer.mUserToken
        // An unknown token makes the server refuse the load-more with the expired-login text; the
        // real token is put back right after.
        DataServer.mUserToken = "expired"
        refresh.autoLoadMore()
        screen.ended(refresh, "登录已失效，请重新登录")
        DataServer.mUserToken = token

        // With the message path failing, the load-more, the read-mark from a tapped row and
        // clear-all each must end with the network-error toast.
        server.down.add("/notify/message")
        refresh.autoLoadMore()
        screen.ended(refresh, DataServer.NETWORK_ERROR)
        // Resets the toast shadow so the next check needs a new toast rather than matching the
        // earlier one.
        ShadowToast.reset()
        val unread = items.indexOfFirst { it.readState == 0 }
        assertTrue(rv.row(unread).performClick())
        screen.ended(refresh, DataServer.NETWORK_ERROR)
        // The row shows its unread dot again.
        assertEquals(View.VISIBLE, rv.row(unread).findViewById<View>(R.id.imgUnRead).visibility)
        ShadowToast.reset()
        DataServer.mUnReadMessageCount = 3
        screen.click(R.id.flCleanMsg)
        screen.ended(refresh, DataServer.NETWORK_ERROR)

        server.down.remove("/notify/message")
        refresh.autoLoadMore()
        // The recovered load-more is done only once the eleventh row is in and the refresh layout
        // is back to None.
        assertTrue(waitFor { later(); items.size == 11 && refresh.state == RefreshState.None })
        server.down.add("/notify/message")
        ShadowToast.reset()
        refresh.autoRefresh()
        screen.ended(refresh, DataServer.NETWORK_ERROR)
    }
}
