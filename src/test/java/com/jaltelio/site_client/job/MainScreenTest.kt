/*
 * Exercises the main screen after a sign-in. It covers the three tabs and the fragments they show,
 * every entry on the home and settings tabs, and the unread badges and alarm dot driven by
 * EventBus events. It also covers push notifications routed by type, the update dialog and the
 * cache row. Tabs are children of layTabs, and selecting one must set DataServer.currentIndex;
 * fragments are found by their tags home, monitor and setting. Each entry tap is checked with
 * AppTest.next, which takes the next started activity, so taps and checks must stay paired in
 * order.
 */
package com.jaltelio.site_client.job

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.AgreementActivity
import com.jaltelio.site_client.activity.AlarmActivity
import com.jaltelio.site_client.activity.CaptureActivity
import com.jaltelio.site_client.activity.MainActivity
import com.jaltelio.site_client.activity.MessageListActivity
import com.jaltelio.site_client.activity.NoticeListActivity
import com.jaltelio.site_client.activity.OrderActivity
import com.jaltelio.site_client.activity.OrderDetailActivity
import com.jaltelio.site_client.activity.PersonInfoActivity
import com.jaltelio.site_client.activity.PlaceOrderActivity
import com.jaltelio.site_client.activity.ProjectInfoActivity
import com.jaltelio.site_client.activity.PushSettingActivity
import com.jaltelio.site_client.activity.SuggestActivity
import com.jaltelio.site_client.activity.TaskActivity
import com.jaltelio.site_client.activity.TaskDetailActivity
import com.jaltelio.site_client.fragment.HomeFragment
import com.jaltelio.site_client.fragment.MonitorFragment
import com.jaltelio.site_client.fragment.SettingFragment
import com.jaltelio.site_client.model.event.AlarmMessageEvent
import com.jaltelio.site_client.model.event.UnReadMessageEvent
import com.jaltelio.site_client.network.RetrofitManager
import com.jaltelio.site_client.utils.DataServer
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

class MainScreenTest : AppTest() {

    /**
     * Signs in first, so the main screen is built from the seeded account's data.
     */
    private fun main(intent: Intent? = null): MainActivity {
        signIn()
        return start(MainActivity::class.java, intent)
    }

    /**
     * Tab i is the i-th child of the tab bar: 0 shows home, 1 monitor and 2 setting.
     */
    private fun MainActivity.tab(i: Int) = findViewById<ViewGroup>(R.id.layTabs).getChildAt(i)

    private fun MainActivity.selectTab(i: Int) {
        assertTrue(tab(i).performClick())
        settle()
        assertEquals(i, DataServer.currentIndex)
    }

    /**
     * Gives a badge's text, or null while it is hidden, so an assert can tell a hidden badge from
     * one showing text.
     */
    private fun View.badge(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun tabsSwitchFragmentsAndEveryEntryOpensItsScreen() {
        val main = main()
        val fm = main.supportFragmentManager
        assertTrue(fm.findFragmentByTag("home") is HomeFragment)
        assertEquals(0, DataServer.currentIndex)
        main.selectTab(1)
        assertTrue(fm.findFragmentByTag("monitor") is MonitorFragment)
        // Switching tabs hides the previous fragment instead of removing it, which is why
        // SettingFragment refreshes its cache size in onHiddenChanged.
        assertTrue(fm.findFragmentByTag("home")!!.isHidden)
        main.selectTab(2)
        val setting = fm.findFragmentByTag("setting") as SettingFragment
        assertTrue(fm.findFragmentByTag("monitor")!!.isHidden)
        val settings = setting.requireView()
        assertEquals("李明", settings.findViewById<TextView>(R.id.tvNickName).text.toString())
        // Each settings row opens its own screen, checked one start at a time by next.
        mapOf(R.id.layUser to PersonInfoActivity::class.java, R.id.layProject to ProjectInfoActivity::class.java,
            R.id.layPush to PushSettingActivity::class.java, R.id.laySuggest to SuggestActivity::class.java,
            R.id.layAgreement to AgreementActivity::class.java).forEach { (id, screen) ->
            assertTrue(settings.findViewById<View>(id).performClick())
            next(screen)
        }

        main.selectTab(0)
        assertTrue(!fm.findFragmentByTag("home")!!.isHidden && fm.findFragmentByTag("setting")!!.isHidden)
        val home = fm.findFragmentByTag("home")!!.requireView()
        mapOf(R.id.layPlaceOrder to PlaceOrderActivity::class.java, R.id.layTask to TaskActivity::class.java,
            R.id.layScan to CaptureActivity::class.java, R.id.layAlarm to AlarmActivity::class.java,
            R.id.layNotice to NoticeListActivity::class.java, R.id.layMessage to MessageListActivity::class.java
        ).forEach { (id, screen) ->
            assertTrue(home.findViewById<View>(id).performClick())
            next(screen)
        }
        home.findViewById<View>(R.id.layAllOrder).performClick()
        // Both order entries open OrderActivity: state "" asks for every state, as in
        // QueryOrderListBody, and the check entry passes "0".
        assertEquals("", next(OrderActivity::class.java).getStringExtra("state"))
        home.findViewById<View>(R.id.layCheckOrder).performClick()
        assertEquals("0", next(OrderActivity::class.java).getStringExtra("state"))
    }

    @Test
    fun unreadCountsAndAlarmDotFollowTheirEvents() {
        val main = main()
        val home = main.supportFragmentManager.findFragmentByTag("home")!!.requireView()
        // The second child of the home tab is the dot whose visibility is checked below.
        val homeDot = (main.tab(0) as ViewGroup).getChildAt(1)
        // Seed: five unread messages, two unread notices.
        assertEquals("5", home.badge(R.id.tvMessageCount))
        assertEquals("2", home.badge(R.id.tvNoticeCount))
        assertEquals(View.VISIBLE, homeDot.visibility)

        // A message read as the message centre reads one.
        RetrofitManager.apiOrderHelper.updateMessageStatus("m1001").blockingFirst()
        EventBus.getDefault().post(UnReadMessageEvent())
        assertTrue(waitFor { home.badge(R.id.tvMessageCount) == "4" })
        assertEquals(4, DataServer.mUnReadMessageCount)
        assertEquals("2", home.badge(R.id.tvNoticeCount))

        assertEquals(View.GONE, home.findViewById<View>(R.id.viewAlarmDot).visibility)
        // An alarm event shows the dot, and opening the alarm list clears it again.
        EventBus.getDefault().post(AlarmMessageEvent("1"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.viewAlarmDot).visibility)
        home.findViewById<View>(R.id.layAlarm).performClick()
        next(AlarmActivity::class.java)
        assertEquals(View.GONE, home.findViewById<View>(R.id.viewAlarmDot).visibility)
    }

    /** The tap intent of the notification push/MyReceiver shows for a custom message. */
    private fun notified(type: String, params: String): Intent {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The broadcast mimics a JPush custom message. EXTRA's type picks the target, and params
        // carries the order, task or notice number, matching MessageItem's types 25, 26, 27 and
        // its alarm range.
        app.sendBroadcast(Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app.packageName)
            .putExtra("cn.jpush.android.TITLE", "t").putExtra("cn.jpush.android.MESSAGE", "c")
            .putExtra("cn.jpush.android.EXTRA", """{"type":"$type","params":"$params","report":""}"""))
        shadowOf(Looper.getMainLooper()).idle()
        val manager = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // The last notification's content PendingIntent holds the intent that a tap would send.
        return shadowOf(manager.allNotifications.last().contentIntent).savedIntent
    }

    @Test
    fun notificationTapsRouteByType() {
        signIn()
        // MainActivity started with the tap intent forwards by type: 25 to the order, 26 to the
        // task, 27 to the notices and 8 to the alarms.
        start(MainActivity::class.java, notified("25", "DD100001"))
        assertEquals("DD100001", next(OrderDetailActivity::class.java).getStringExtra("orderNo"))
        start(MainActivity::class.java, notified("26", "RW200002"))
        assertEquals("RW200002", next(TaskDetailActivity::class.java).getStringExtra("taskNo"))
        start(MainActivity::class.java, notified("27", "2"))
        next(NoticeListActivity::class.java)
        start(MainActivity::class.java, notified("8", "RW200006"))
        next(AlarmActivity::class.java)
        // Routing to the alarms also clears the unread alarm flag.
        assertTrue(!DataServer.mUnReadAlarmMessage)
    }

    @Test
    fun cacheSizeAndClearAndTheUpdateDialog() {
        // A 2048-byte file is put in the cache before start, so the settings tab has a nonzero
        // size to show.
        File(app.cacheDir, "img").apply { mkdirs() }.resolve("a.bin").writeBytes(ByteArray(2048))
        // Update fields set before sign-in make the main screen open the update dialog with this
        // text.
        DataServer.mNeedUpdate = true
        DataServer.mUpdateUrl = server.url() + "files/site_client.apk"
        DataServer.mUpdateContent = "修复已知问题"
        val main = main()

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("修复已知问题", dialog.findViewById<TextView>(R.id.tv_desc).text.toString())
        // Confirming opens the download url in a VIEW intent.
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(DataServer.mUpdateUrl, view.dataString)

        main.selectTab(2)
        val settings = main.supportFragmentManager.findFragmentByTag("setting")!!.requireView()
        // The file, and whatever the banner images added.
        assertTrue(settings.findViewById<TextView>(R.id.tvCacheSize).text.matches(Regex("[1-9][0-9.]*K|[0-9.]+M")))
        assertTrue(settings.findViewById<View>(R.id.layCache).performClick())
        // Clearing empties the cache directory and shows 0K at once.
        assertEquals("0K", settings.findViewById<TextView>(R.id.tvCacheSize).text.toString())
        assertTrue(app.cacheDir.listFiles().isNullOrEmpty())

        // The cache grows while another tab is shown; the settings tab shows the new size on return.
        main.selectTab(0)
        // Written while the settings fragment is hidden, so only onHiddenChanged can bring the new
        // size to the screen.
        File(app.cacheDir, "b.bin").writeBytes(ByteArray(2048))
        main.selectTab(2)
        assertTrue(settings.findViewById<TextView>(R.id.tvCacheSize).text.matches(Regex("[1-9][0-9.]*K|[0-9.]+M")))
    }
}
