/*
 * Checks that the bottom-sheet TimePickView follows a finger dragged down. On release it returns
 * to place when dragged less than a third of its height, and it is dismissed when dragged further.
 */
package com.jaltelio.site_client.rule

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.dialog.TimePickView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class BottomDialogDragTest : AppTest() {

    /**
     * Sends down, move and up at x 100 from y 500. Each event must be consumed, and during the
     * move the view must sit at dy when dragging down and at 0 when dragging up, e.g. dy -80 gives
     * translationY 0.
     */
    private fun View.drag(dy: Int) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 500f, MotionEvent.ACTION_MOVE to 500f + dy, MotionEvent.ACTION_UP to 500f + dy)
            .forEach { (action, y) ->
                val event = MotionEvent.obtain(t, t, action, 100f, y, 0)
                assertTrue(dispatchTouchEvent(event))
                if (action == MotionEvent.ACTION_MOVE) assertEquals(maxOf(dy, 0).toFloat(), translationY)
                event.recycle()
            }
        settle()
    }

    @Test
    fun aDragDownUnderAThirdSnapsBackAndOverAThirdDismisses() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        TimePickView(0).show(activity.supportFragmentManager, "time")
        settle()
        val view = activity.supportFragmentManager.findFragmentByTag("time")!!.requireView()
        // The threshold is a third of the laid-out height; a zero height would make every drag
        // pass or fail trivially, hence the check.
        val third = view.height / 3
        assertTrue(third > 0)

        // The upward drag moves nothing. Then third - 10 falls short of the threshold, so the view
        // snaps back to 0 and the fragment stays added.
        view.drag(-third - 50)
        view.drag(third - 10)
        assertEquals(0f, view.translationY)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("time")!!.isAdded)

        // third + 10 passes the threshold, so the fragment is removed from the manager.
        view.drag(third + 10)
        assertNull(activity.supportFragmentManager.findFragmentByTag("time"))
    }
}
