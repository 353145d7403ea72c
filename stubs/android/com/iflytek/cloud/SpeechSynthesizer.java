// Stand-in for the iFlytek speech SDK's SpeechSynthesizer (com.iflytek.cloud): a plain stand-in.
// Speech is a renderer: nothing is voiced. It accepts parameters, reports the start and the end of
// each session to the listener on the main looper, and stops on request.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    private final Map<String, String> parameters = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The next report of the current session still waiting on the main looper, if any. */
    private Runnable pending;

    private SpeechSynthesizer() {
    }

    /**
     * Creates a synthesizer. A non-null listener is told onInit(0) (success) at once.
     */
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    /**
     * Starts a session for the text: onSpeakBegin(), then onCompleted(null), each posted on the
     * main looper. A session still running is stopped first. Returns 0 (success).
     */
    public int startSpeaking(String text, final SynthesizerListener listener) {
        stopSpeaking();
        final Runnable complete = new Runnable() {
            @Override
            public void run() {
                pending = null;
                listener.onCompleted(null);
            }
        };
        Runnable begin = new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
                pending = complete;
                handler.post(complete);
            }
        };
        pending = begin;
        handler.post(begin);
        return 0;
    }

    /** Stops the current session; whatever it has not reported yet is not reported. */
    public void stopSpeaking() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
