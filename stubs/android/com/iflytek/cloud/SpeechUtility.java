// Stand-in for the iFlytek speech SDK's SpeechUtility (com.iflytek.cloud): a plain stand-in.
// Speech synthesis is a renderer; there is no service to register with, so the app's
// registration ("appid=...") is accepted and nothing else happens.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private SpeechUtility() {
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
