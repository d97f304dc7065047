/*
 * Builds the two Retrofit clients and hands out one lazily created implementation of each API
 * interface. On the first read of apiHelper or apiOrderHelper, a fresh Retrofit with its own
 * OkHttpClient is built. Its base URL comes from a JVM system property, with a built-in default as
 * fallback. Later reads reuse that implementation.
 */
package com.jaltelio.site_client.network

import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import com.jaltelio.site_client.utils.DataServer

object RetrofitManager {
    /**
     * SYNCHRONIZED makes concurrent first reads build a single instance. Since retrofit is a
     * getter that builds anew on each read, this lazy is what keeps one client per interface.
     */
    val apiHelper: ApiHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        retrofit.create(ApiHelper::class.java)
    }

    val apiOrderHelper: ApiOrderHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        retrofitOrder.create(ApiOrderHelper::class.java)
    }


    /**
     * Each call builds a new client. Logging runs before the header interceptor, so logged
     * requests lack the token header; BASIC level prints only request and response lines, no
     * bodies, which carry passwords.
     */
    private fun getHttpClient(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(interceptor)
            .addInterceptor(addHeaderInterceptor())
            .build()
    }

    /**
     * 添加自定义拦截器
     * 添加 token
     */
    private fun addHeaderInterceptor(): Interceptor {
        // Runs for every request, so reading DataServer.mUserToken here picks up a token set after
        // login without rebuilding the clients.
        return object: Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                // header() replaces any token header the caller already set. The method and body
                // are copied unchanged, so only that header differs.
                return chain.proceed(request.newBuilder()
                    .header("token", DataServer.mUserToken)
                    .method(request.method, request.body)
                    .build())
            }
        }
    }

    /**
     * Read only once, inside the apiHelper lazy. Changing the system property afterwards does not
     * affect that instance.
     */
    private val retrofit: Retrofit
        get() = Retrofit.Builder().baseUrl(System.getProperty("app.service.url", "https://app-service.example/"))
            .client(getHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    private val retrofitOrder: Retrofit
        get() = Retrofit.Builder().baseUrl(System.getProperty("order.service.url", "https://order-service.example/"))
            .client(getHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
}
