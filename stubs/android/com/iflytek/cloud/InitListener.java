// Stand-in for the iFlytek speech SDK's InitListener (com.iflytek.cloud): a plain stand-in.
package com.iflytek.cloud;

public interface InitListener {

    /** Called once the synthesizer is set up; 0 means success. */
    void onInit(int code);
}
