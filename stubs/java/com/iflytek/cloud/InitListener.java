// Stand-in for iFlytek's InitListener: told the result code once a synthesizer is ready.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
