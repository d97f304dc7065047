// Stand-in for iFlytek's text-to-speech synthesizer (a cloud service, no audio here): keeps its parameters and
// the text it was asked to speak; getSynthesizer() returns the one created last.
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    private static SpeechSynthesizer synthesizer;

    private final Map<String, String> parameters = new HashMap<>();
    private String speakingText;
    private boolean speaking;

    private SpeechSynthesizer() {
    }

    /** Creates the synthesizer and tells the listener it is ready (ErrorCode.SUCCESS). */
    public static synchronized SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        synthesizer = new SpeechSynthesizer();
        if (listener != null) listener.onInit(ErrorCode.SUCCESS);
        return synthesizer;
    }

    public static synchronized SpeechSynthesizer getSynthesizer() {
        return synthesizer;
    }

    /** Sets one parameter; SpeechConstant.PARAMS with a null value clears them all. */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            parameters.clear();
        } else if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    /** Starts speaking the text (replacing any text being spoken); returns ErrorCode.SUCCESS. */
    public int startSpeaking(String text, SynthesizerListener listener) {
        speakingText = text;
        speaking = true;
        return ErrorCode.SUCCESS;
    }

    public void stopSpeaking() {
        speaking = false;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    /** The text given to the last startSpeaking call. */
    public String getSpeakingText() {
        return speakingText;
    }
}
