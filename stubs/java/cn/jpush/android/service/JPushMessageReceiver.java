// Stand-in for JPush's message receiver: a BroadcastReceiver that turns a JPushInterface.ACTION_MESSAGE_RECEIVED
// broadcast (String extras EXTRA_TITLE, EXTRA_MESSAGE, EXTRA_EXTRA) into a CustomMessage for onMessage.
// The other callbacks exist for subclasses and do nothing here.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) return;
        CustomMessage message = new CustomMessage();
        message.title = intent.getStringExtra(JPushInterface.EXTRA_TITLE);
        message.message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
        String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        message.extra = extra != null ? extra : "";
        onMessage(context, message);
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
