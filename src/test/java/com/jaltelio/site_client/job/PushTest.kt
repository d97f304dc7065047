/*
 * Feeds custom messages to the app's push receiver as broadcasts. Each message carries a title, a
 * text and a JSON extra holding type, params and report. The tests then read what Robolectric's
 * NotificationManager shadow recorded and which AlarmMessageEvent types reached this class through
 * EventBus. One test shows that switching off over-speed stops type "1" from notifying while type
 * "3" still notifies. The other shows three things: messages are dropped without a token, type "4"
 * both posts an alarm event and notifies, and types "25" and "26" have their report spoken.
 */
package com.jaltelio.site_client.job

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.widget.Switch
import com.iflytek.cloud.SpeechSynthesizer
import com.jaltelio.site_client.AppTest
import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.MainActivity
import com.jaltelio.site_client.activity.PushSettingActivity
import com.jaltelio.site_client.model.event.AlarmMessageEvent
import com.jaltelio.site_client.utils.DataServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class PushTest : AppTest() {

    /**
     * Type of every AlarmMessageEvent received; it fills only after a test registers this instance
     * with EventBus.
     */
    private val alarms = ArrayList<String>()

    @Subscribe
    fun onAlarm(event: AlarmMessageEvent) {
        alarms.add(event.type)
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A custom message as the JPush stand-in delivers it; the clock moves on like a real one. */
    private fun push(type: String, params: String = "", report: String = "") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.sendBroadcast(Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app.packageName)
            .putExtra("cn.jpush.android.TITLE", "标题$type")
            .putExtra("cn.jpush.android.MESSAGE", "内容$type")
            .putExtra("cn.jpush.android.EXTRA", """{"type":"$type","params":"$params","report":"$report"}"""))
        // Runs the receiver and anything it queued on the main looper, so the caller's checks see
        // the finished result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aSwitchTurnedOffSilencesItsAlarmType() {
        // A token is needed because the other test shows messages are dropped without one.
        DataServer.mUserToken = "token"
        val settings = start(PushSettingActivity::class.java)
        val overSpeed = settings.findViewById<Switch>(R.id.overSpeed)
        assertTrue(overSpeed.isChecked)
        overSpeed.performClick()
        // The click flips the static DataServer.mSwitchOverSpeed; the two pushes below show the
        // effect: type "1" adds nothing, type "3" adds one notification.
        assertFalse(DataServer.mSwitchOverSpeed)

        push("1")
        assertEquals(0, notifications().size)
        push("3")
        assertEquals(1, notifications().size)
    }

    @Test
    fun messagesNotifyAlarmsPostAndBusinessNewsIsSpoken() {
        EventBus.getDefault().register(this)
        // Sent before any token is set, so this message must leave no notification and no event.
        push("4", "RW200003")
        assertEquals(0, notifications().size) // no token: dropped
        assertEquals(0, alarms.size)

        DataServer.mUserToken = "token"
        push("4", "RW200003")
        assertEquals(listOf("4"), alarms)
        val alarm = notifications().single()
        // Its collapsed form (a heads-up) shows the title and the text.
        assertEquals("标题4", alarm.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        assertEquals("内容4", alarm.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        // The tap's PendingIntent must carry FLAG_IMMUTABLE, checked as a set bit in its flags.
        assertTrue(shadowOf(alarm.contentIntent).flags and PendingIntent.FLAG_IMMUTABLE != 0)
        val tap = shadowOf(alarm.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("4", tap.getStringExtra("key_type"))
        // The tap carries the message's type, params and text to MainActivity as extras.
        assertEquals("RW200003", tap.getStringExtra("params"))
        assertEquals("内容4", tap.getStringExtra("content"))

        push("25", "DD100001", "您有一个待处理订单")
        // The report field, not the message text, is what the synthesizer is given to speak.
        assertEquals("您有一个待处理订单", SpeechSynthesizer.getSynthesizer().speakingText)
        push("26", "RW200002", "任务RW200002已送达")
        assertEquals("任务RW200002已送达", SpeechSynthesizer.getSynthesizer().speakingText)
        // There are three notifications in all: the alarm plus one for each spoken message, so
        // speaking does not replace notifying. The alarm list is still only "4", so types "25" and
        // "26" post no AlarmMessageEvent.
        assertEquals(3, notifications().size)
        assertEquals(listOf("4"), alarms)
    }
}
