/*
 * An OkHttp interceptor that proceeds with the request unchanged, reads the response's "code"
 * header, and returns the response as received.
 */
package com.jaltelio.site_client.network

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalResponse = chain.proceed(request)

        val tokenCode = originalResponse.header("code")

        // 判断token是否过期，目前不做处理
        if ("-1" == tokenCode) {
        }
        //原样返回
        return originalResponse
    }
}
