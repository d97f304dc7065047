/*
 * Extends OkHttp's RequestBody and overrides contentType and writeTo, which OkHttp calls to label
 * and stream a request body.
 */
package com.jaltelio.common_library.net.request

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ProgressRequestBody: RequestBody() {
    override fun contentType(): MediaType? {
        TODO("Not yet implemented")
    }

    override fun writeTo(sink: BufferedSink) {
        TODO("Not yet implemented")
    }
}
