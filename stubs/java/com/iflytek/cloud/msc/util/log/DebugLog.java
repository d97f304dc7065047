// Stand-in for iFlytek's DebugLog switch: whether the speech library logs; kept as set.
package com.iflytek.cloud.msc.util.log;

public final class DebugLog {
    private static boolean showLog;

    private DebugLog() {
    }

    public static void setShowLog(boolean show) {
        showLog = show;
    }
}
