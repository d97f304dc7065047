package com.jaltelio.site_client.job

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.TaskActivity
import com.jaltelio.site_client.activity.TaskDetailActivity
import com.jaltelio.site_client.adapter.TaskAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskListTest : AppTest() {

    /** Waits for the request in flight (the loading dialog closes), then for these rows. */
    private fun shows(screen: TaskActivity, vararg tasks: String) = assertTrue(waitFor {
        !screen.loadingDialog.isShowing && (screen.findViewById<RecyclerView>(R.id.recyclerView).adapter as TaskAdapter).data.map { it.taskNo } == tasks.toList()
    })

    @Test
    fun listsTasksInTransitSearchesBySiteAndOpensOne() {
        signIn()
        val screen = start(TaskActivity::class.java)
        shows(screen, "RW200003", "RW200001")

        screen.click(R.id.imgSearch)
        screen.search("碧桂园")
        shows(screen)
        screen.search("龙湖金融岛")
        shows(screen, "RW200003", "RW200001")

        val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val row = rv.row(1)
        assertEquals("运输中", row.findViewById<TextView>(R.id.tvState).text.toString())
        assertTrue(row.performClick())
        assertEquals("RW200001", next(TaskDetailActivity::class.java).getStringExtra("taskNo"))
    }
}
