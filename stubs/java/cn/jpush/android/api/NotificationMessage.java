// Stand-in for JPush's NotificationMessage: a notification shown by the push service (no fields are read).
package cn.jpush.android.api;

public class NotificationMessage {
}
