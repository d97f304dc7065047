// Stand-in for iFlytek's SynthesizerListener: the app passes none (null), so the stand-in has no callbacks.
package com.iflytek.cloud;

public interface SynthesizerListener {
}
