/*
 * Tests the task list. shows() waits for the loading dialog to close and the adapter's task
 * numbers to equal the given list, order included. The first test lists the two in-transit tasks,
 * filters them by site name through the search field, and opens a row's detail. The second adds 20
 * copies of a task to the server to force paging. It checks that an IME search and an Enter key
 * each reload once, that load-more appends the remaining two, and that failed loads and refreshes
 * toast and end their spinner.
 */
package com.jaltelio.site_client.job

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.TaskActivity
import com.jaltelio.site_client.activity.TaskDetailActivity
import com.jaltelio.site_client.adapter.TaskAdapter
import com.jaltelio.site_client.job.SiteSteps.later
import com.jaltelio.site_client.utils.DataServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class TaskListTest : AppTest() {

    /** Waits for the request in flight (the loading dialog closes), then for these rows. */
    private fun shows(screen: TaskActivity, vararg tasks: String) = assertTrue(waitFor {
        // The lists must match in order; with no tasks given it waits for an empty list.
        !screen.loadingDialog.isShowing && (screen.findViewById<RecyclerView>(R.id.recyclerView).adapter as TaskAdapter).data.map { it.taskNo } == tasks.toList()
    })

    @Test
    fun listsTasksInTransitSearchesBySiteAndOpensOne() {
        signIn()
        val screen = start(TaskActivity::class.java)
        // The server's order puts RW200003 first and RW200001 second.
        shows(screen, "RW200003", "RW200001")

        screen.click(R.id.imgSearch)
        screen.search("碧桂园")
        // A site name that matches no task empties the list; the matching one brings both back.
        shows(screen)
        screen.search("龙湖金融岛")
        shows(screen, "RW200003", "RW200001")

        val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 1 is RW200001, following the order checked above.
        val row = rv.row(1)
        assertEquals("运输中", row.findViewById<TextView>(R.id.tvState).text.toString())
        assertTrue(row.performClick())
        assertEquals("RW200001", next(TaskDetailActivity::class.java).getStringExtra("taskNo"))
    }

    @Test
    fun keyboardSearchRunsOnceAndFailedLoadsEndTheirSpinner() {
        signIn()
        val tasks = server.state().getAsJsonArray("tasks")
        val copy = record("tasks", "taskNo", "RW200003")
        // The copies are numbered by "RW3%05d": i = 7 gives "RW300007", so the 20 copies run from
        // RW300000 to RW300019.
        repeat(20) { i -> tasks.add(copy.deepCopy().apply { addProperty("taskNo", "RW3%05d".format(i)) }) }
        val screen = start(TaskActivity::class.java)
        // rows is read once here, and the checks below count on it staying the adapter's live
        // list.
        val rows = (screen.findViewById<RecyclerView>(R.id.recyclerView).adapter as TaskAdapter).data
        // With 22 tasks in transit only 20 show, so the first page holds 20.
        assertTrue(waitFor { rows.size == 20 })

        screen.click(R.id.imgSearch)
        val field = screen.findViewById<EditText>(R.id.etSearch)
        screen.type(R.id.etSearch, "碧桂园")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
        // A query that matches nothing must give an empty list once the dialog closes.
        shows(screen)
        screen.type(R.id.etSearch, "龙湖金融岛")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
        assertTrue(waitFor { !screen.loadingDialog.isShowing && rows.size == 20 })
        // A full Enter press after the IME search must not add a second page: the count stays at
        // 20 rather than 22 or 40.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        settle()
        assertTrue(waitFor { !screen.loadingDialog.isShowing && rows.size == 20 })

        val refresh = screen.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Each poll advances the clock; a failure counts only when the toast is shown, the refresh
        // layout is idle and the dialog is closed.
        fun failed() = waitFor { later(); toast() == DataServer.NETWORK_ERROR && refresh.state == RefreshState.None && !screen.loadingDialog.isShowing }
        server.down.add("/orderform/app/order/task/")
        refresh.autoLoadMore()
        assertTrue(failed())
        server.down.remove("/orderform/app/order/task/")
        refresh.autoLoadMore()
        // The second page adds the last 2 tasks: 20 copies plus RW200003 and RW200001 make 22.
        assertTrue(waitFor { later(); rows.size == 22 && refresh.state == RefreshState.None })

        // Cleared so failed() matches the refresh's toast rather than the one left by the
        // load-more.
        ShadowToast.reset()
        server.down.add("/orderform/app/order/task/")
        refresh.autoRefresh()
        assertTrue(failed())
    }
}
