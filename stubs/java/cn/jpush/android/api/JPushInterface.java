// Stand-in for JPush's client API (the push service cannot be had): names the broadcast that delivers a custom
// message to JPushMessageReceiver, and keeps the alias the app registers under.
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {
    /** Action of the broadcast carrying a custom message. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    /** String extras of that broadcast: title, message text, and the extra JSON. */
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static String alias;

    private JPushInterface() {
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
    }

    public static void deleteAlias(Context context, int sequence) {
        JPushInterface.alias = null;
    }

    /** The alias set last, or null when none is set. */
    public static String getAlias() {
        return alias;
    }
}
