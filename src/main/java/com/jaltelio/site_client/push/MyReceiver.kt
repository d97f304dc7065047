/*
 * Receives push callbacks from the JPush SDK, logs the lifecycle ones, and turns custom messages
 * into alarm events and system notifications. onMessage hands each custom message to
 * processCustomMessage, which drops it when no user token is stored, reads type, params and report
 * from the JSON extra, and checks the DataServer switches to decide whether to notify.
 * showNotification then ensures the "site" channel exists, posts an UnReadMessageEvent and shows a
 * notification whose tap opens MainActivity with the message fields as extras.
 */
package com.jaltelio.site_client.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.jaltelio.site_client.R
import com.jaltelio.site_client.activity.MainActivity
import com.jaltelio.site_client.model.event.AlarmMessageEvent
import com.jaltelio.site_client.model.event.UnReadMessageEvent
import com.jaltelio.site_client.utils.DataServer
import com.jaltelio.site_client.utils.SpeechUtil

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * 自定义广播接收器
 */
class MyReceiver : JPushMessageReceiver() {
    
    companion object {
        private const val TAG = "PushMessageReceiver"
    }

    override fun onRegister(context: Context?, registrationId: String?) {
        super.onRegister(context, registrationId)
        Log.e(TAG, "[onRegister] 注册成功$registrationId")

    }

    override fun onCommandResult(context: Context?, cmdMessage: CmdMessage?) {
        super.onCommandResult(context, cmdMessage)
        Log.e(TAG, "[onRegister] 注册失败$cmdMessage")

    }

    override fun onConnected(context: Context?, isConnected: Boolean) {
        super.onConnected(context, isConnected)
        Log.e(TAG, "[onConnected] 连接成功$isConnected")

    }

    /**
     * Only this callback reaches the alarm and notification path; the other overrides just call
     * the base class and log.
     */
    override fun onMessage(context: Context, customMessage: CustomMessage) {
        super.onMessage(context, customMessage)
        Log.e(TAG, "[onMessage] $customMessage")

        // 处理自定义消息
        processCustomMessage(context, customMessage)
    }

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageOpened(context, message)
        Log.e(TAG, "[onNotifyMessageOpened] $message")

    }

    private fun processCustomMessage(context: Context, message: CustomMessage) {
        // With no stored user token the message is dropped entirely: no event, no speech and no
        // notification.
        if (DataServer.mUserToken.isEmpty()){
            return
        }
        
        // These are the defaults kept when the extra is empty or lacks a key: type "1", and empty
        // params and report.
        var notify = false
        var type = "1"//1超速 3洒水 4偏位 8非法卸料
        var report = ""
        var params = ""

        val extra = message.extra
        // Each key is read in its own try, so a missing key only affects that field. For example,
        // {"type":"3"} gives type "3" with params and report left empty, and an extra that is not
        // valid JSON falls back to type "1".
        if (extra.isNotEmpty()) {
            try {
                val jsonObject = JSONObject(extra)
                if (jsonObject.length() > 0) {
                    type = jsonObject.getString("type")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                type = "1"
            }
            try {
                val jsonObject = JSONObject(extra)
                if (jsonObject.length() > 0) {
                    params = jsonObject.getString("params")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                params = ""
            }
            try {
                val jsonObject = JSONObject(extra)
                if (jsonObject.length() > 0) {
                    report = jsonObject.getString("report")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            params = ""
            type = "1"
        }
        // Only the four alarm types post an AlarmMessageEvent, and they post it even when their
        // switch is off; types 25 to 27 never post it.
        val supportedTypes = arrayListOf("1", "3", "4", "8")
        if (supportedTypes.contains(type)) {
            EventBus.getDefault().post(AlarmMessageEvent(type))
        }
        // Each type notifies only when its DataServer switch is on. Any unlisted type, such as
        // "2", leaves notify false, so nothing is shown.
        when (type) {
            "1" -> {
                if (DataServer.mSwitchOverSpeed) {
                    notify = true
                }
            }
            "3" -> {
                if (DataServer.mSwitchSprinkling) {
                    notify = true
                }
            }
            "4" -> {
                if (DataServer.mSwitchDeviate) {
                    notify = true
                }
            }
            "8" -> {
                if (DataServer.mSwitchIllegalUnloading) {
                    notify = true
                }
            }
            "25" -> {
                // Types 25 and 26 share the message switch and also read the report aloud when one
                // was sent; type 27 only notifies.
                if (DataServer.mSwitchMessage) {
                    notify = true
                    if (report.isNotEmpty()) {
                        SpeechUtil.speak(report)
                    }
                }
            }
            "26" -> {
                if (DataServer.mSwitchMessage) {
                    notify = true
                    if (report.isNotEmpty()) {
                        SpeechUtil.speak(report)
                    }
                }
            }
            "27" -> {
                if (DataServer.mSwitchMessage) {
                    notify = true
                }
            }
        }
        if (notify) {
            showNotification(
                context, message.title, message.message, type, params
            )
        }
    }

    private fun showNotification(
        context: Context, title: String?, content: String?, type: String, params: String
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, "site")

        // Channels exist only from Android O. The channel id must match the "site" id given to the
        // builder, and re-creating an existing channel keeps any importance the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel("site", "工地端", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
            builder.setChannelId("site")
        }

        // Posted only for messages that actually produce a notification.
        EventBus.getDefault().post(UnReadMessageEvent())

        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("content", content)
        intent.putExtra("key_type", type)
        intent.putExtra("params", params)
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK starts
        // MainActivity in a fresh task carrying these extras.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val contentIntent = getDefaultIntent(context, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, intent)
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.setBigContentTitle(title)
            .setSummaryText(context.getString(R.string.app_name))
            .bigText(content)

        builder.setStyle(bigTextStyle)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(contentIntent)
            .setTicker("您有新的通知")
            .setWhen(System.currentTimeMillis())
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setOngoing(false)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)

        // Using uptime in milliseconds gives each notification its own id, so notifications stack;
        // two messages in the same millisecond would share an id and the later would replace the
        // earlier.
        val id = SystemClock.uptimeMillis().toInt()
        notificationManager.notify(id, builder.build())
    }

    /**
     * A new request code on each call keeps the PendingIntents apart, because extras are ignored
     * when matching them. With FLAG_UPDATE_CURRENT, a shared code would overwrite the extras
     * behind earlier notifications.
     */
    private fun getDefaultIntent(context: Context, flags: Int, intent: Intent): PendingIntent? {
        return PendingIntent.getActivity(
            context, SystemClock.uptimeMillis().toInt(), intent, flags
        )
    }

}
