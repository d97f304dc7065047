// Stand-in for iFlytek's ErrorCode: the result code meaning success.
package com.iflytek.cloud;

public final class ErrorCode {
    public static final int SUCCESS = 0;

    private ErrorCode() {
    }
}
