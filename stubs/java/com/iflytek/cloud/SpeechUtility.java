// Stand-in for iFlytek's SpeechUtility (the cloud speech service cannot be had): created once with the app's
// parameters (e.g. "appid=..."), which it keeps.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
