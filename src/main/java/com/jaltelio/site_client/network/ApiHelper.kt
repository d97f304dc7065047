/*
 * Declares the login, password change and upload calls that RetrofitManager binds to the client
 * built from the app.service.url property. Each method returns an RxJava Observable that sends the
 * request when subscribed.
 */
package com.jaltelio.site_client.network

import com.jaltelio.site_client.model.response.LoginModel
import com.jaltelio.site_client.model.response.ResultModel
import com.jaltelio.site_client.model.response.UploadImageModel

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * 接口管理
 */
interface ApiHelper {
    /**
     * 登录接口
     */
    @FormUrlEncoded
    @POST("/login")
    fun login(@FieldMap map: HashMap<String, String>): Observable<LoginModel>

    /**
     * Form-encoded like login: each map entry becomes one form field.
     */
    @FormUrlEncoded
    @POST("/editPwd")
    fun modPassword(@FieldMap map: HashMap<String, String>): Observable<ResultModel>

    /**
     * The multipart body is sent as the whole request body, so the caller builds the parts.
     */
    @POST("/upload")
    fun upLoadFile(@Body multipartBody: MultipartBody): Observable<UploadImageModel>
}
