/*
 * Exercises DialogUtil's single-option and multiple-option dialogs on a plain activity. The
 * DismissListener stores whatever a dialog reports in result, rows are read from the dialog's
 * RecyclerView, and each tap is followed by a settle so the dialog's reaction can be seen.
 */
package com.jaltelio.site_client.rule

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jaltelio.common_library.R
import com.jaltelio.common_library.interfaces.DismissListener
import com.jaltelio.common_library.utils.DialogUtil
import com.jaltelio.site_client.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class OptionDialogTest : AppTest() {

    /**
     * Built lazily, so the activity is created on first use inside a running test.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val options = arrayListOf("泵送", "自卸", "塔吊", "溜槽")
    /**
     * Stays null until a dialog reports, so null after a confirm shows that nothing was reported.
     */
    private var result: String? = null
    private val listener = object : DismissListener {
        override fun onDismissDialog(value: String?) {
            result = value
        }
    }

    private fun Dialog.row(i: Int): View = findViewById<RecyclerView>(R.id.recyclerView).row(i)

    private fun Dialog.tap(view: View) {
        assertTrue(view.performClick())
        settle()
    }

    @Test
    fun singleOptionReportsThePickOrKeepsTheValueWhenClosed() {
        val grades = arrayListOf("25", "30", "35")
        // The "C" prefix is joined to each grade for display, so row 1 shows "C30" while the
        // reported value is the bare "30".
        var dialog = DialogUtil.showSingleOptionDialog(activity, grades, "25", "C", listener)
        assertEquals("C30", dialog.row(1).findViewById<TextView>(R.id.txtOption).text.toString())
        dialog.tap(dialog.row(1))
        assertFalse(dialog.isShowing)
        assertEquals("30", result)

        dialog = DialogUtil.showSingleOptionDialog(activity, grades, "35", "C", listener)
        // Cancelling without a pick reports the preselected "35".
        dialog.cancel()
        settle()
        assertEquals("35", result)
    }

    @Test
    fun multipleOptionKeepsToTheMaximumAndDropsNone() {
        val dialog = DialogUtil.showMultipleOptionDialog(activity, 2, "最多可选择两种浇筑方式", options, "无,泵送", listener)
        // With 泵送 preselected, tapping rows 1 and 2 (自卸 and 塔吊) makes three choices against a
        // maximum of 2, so confirm is refused with the toast and the dialog stays open.
        dialog.tap(dialog.row(1))
        dialog.tap(dialog.row(2))
        dialog.tap(dialog.findViewById(R.id.btn_confirm))
        assertEquals("最多可选择两种浇筑方式", toast())
        assertTrue(dialog.isShowing)
        assertNull(result)

        // Tapping 塔吊 again unselects it. The result is then the two choices joined by commas, and
        // the preselected 无, which is not among the options, is dropped.
        dialog.tap(dialog.row(2))
        dialog.tap(dialog.findViewById(R.id.btn_confirm))
        assertFalse(dialog.isShowing)
        assertEquals("泵送,自卸", result)
    }
}
