// Stand-in for the iFlytek speech SDK's SpeechError (com.iflytek.cloud): a plain stand-in.
// The app only names the type; this stand-in never reports an error, so none are created.
package com.iflytek.cloud;

public class SpeechError {
}
