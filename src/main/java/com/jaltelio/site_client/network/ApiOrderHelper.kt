/*
 * Declares the order, task, message, notice, site monitoring, dictionary, banner, version and
 * feedback endpoints that RetrofitManager binds to the client built from the order.service.url
 * property. Endpoints under orderform and dispatch take enterpriseId as a path segment. The rest
 * rely on the token header that the shared client adds to every request. Each method returns an
 * RxJava Observable that issues the call when subscribed, and Gson maps the JSON reply into the
 * named model.
 */
package com.jaltelio.site_client.network

import com.jaltelio.site_client.model.request.AddOrderBody
import com.jaltelio.site_client.model.request.QueryOrderListBody
import com.jaltelio.site_client.model.request.QueryTaskListBody
import com.jaltelio.site_client.model.request.UpdateStateBody
import com.jaltelio.site_client.model.request.UpdateStateFileBody
import com.jaltelio.site_client.model.response.BannerModel
import com.jaltelio.site_client.model.response.CommonModel
import com.jaltelio.site_client.model.response.ContentModel
import com.jaltelio.site_client.model.response.InfoModel
import com.jaltelio.site_client.model.response.MessageCountModel
import com.jaltelio.site_client.model.response.MessageModel
import com.jaltelio.site_client.model.response.NetVersionModel
import com.jaltelio.site_client.model.response.NoticeDetailModel
import com.jaltelio.site_client.model.response.NoticeModel
import com.jaltelio.site_client.model.response.OrderInfoModel
import com.jaltelio.site_client.model.response.OrderListModel
import com.jaltelio.site_client.model.response.ParamsModel
import com.jaltelio.site_client.model.response.SearchResultModel
import com.jaltelio.site_client.model.response.SiteInfoModel
import com.jaltelio.site_client.model.response.TaskInfoModel
import com.jaltelio.site_client.model.response.TaskListModel
import com.jaltelio.site_client.model.response.TaskParamModel
import com.jaltelio.site_client.model.response.TaskSubInfoModel
import com.jaltelio.site_client.model.response.TaskTimeNodeModel
import com.jaltelio.site_client.model.response.VehInfoModel
import com.jaltelio.site_client.model.response.VehicleAlarmModel

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path starts with a slash, so Retrofit resolves it from the host root, and any path segment
 * in the base URL is dropped.
 */
interface ApiOrderHelper {

    /**
     * enterpriseId is written into the path as decimal text, so 12 gives
     * /orderform/app/order/12/getPages. Paging and filters travel in the JSON body.
     */
    @POST("/orderform/app/order/{enterpriseId}/getPages")
    fun getOrderList(@Path("enterpriseId")enterpriseId:Int,@Body body: QueryOrderListBody): Observable<OrderListModel>

    @POST("/orderform/app/order/task/{enterpriseId}/getPages")
    fun getTaskList(@Path("enterpriseId")enterpriseId:Int,@Body body: QueryTaskListBody): Observable<TaskListModel>

    @GET("/orderform/app/orderState/{enterpriseId}/getRecordInfo")
    fun getTaskSubInfo(@Path("enterpriseId")enterpriseId:Int,@Query(value = "taskNo") taskNo:String, @Query(value = "orderNo") orderNo:String,
                         @Query(value = "state") state:String): Observable<TaskSubInfoModel>

    @GET("/orderform/app/order/task/{enterpriseId}/getInfo")
    fun getTaskInfo(@Path("enterpriseId")enterpriseId:Int,@Query(value = "taskNo") taskNo:String): Observable<TaskInfoModel>

    /**
     * This POST sends no body: taskNo and type go in the query string. A caller that omits type
     * sends type=1, because Kotlin fills in the default before Retrofit sees the arguments.
     */
    @POST("/orderform/app/orderState/{enterpriseId}/getRecordList")
    fun getTaskRecords(@Path("enterpriseId")enterpriseId:Int,@Query(value = "taskNo") taskNo:String, @Query(value = "type") type:Int = 1): Observable<TaskTimeNodeModel>

    @POST("/orderform/app/order/task/{enterpriseId}/saveOrUpdate")
    fun updateStateWithFile(@Path("enterpriseId")enterpriseId:Int,@Body body:UpdateStateFileBody): Observable<CommonModel>

    @POST("/orderform/app/order/{enterpriseId}/updateState")
    fun updateState(@Path("enterpriseId")enterpriseId:Int,@Body body:UpdateStateBody): Observable<CommonModel>

    /**
     * The order number is sent under the query key OrderNo, with a capital O, unlike the orderNo
     * key used by getTaskSubInfo.
     */
    @GET("/orderform/app/order/{enterpriseId}/getInfo")
    fun getOrderInfo(@Path("enterpriseId")enterpriseId:Int,@Query("OrderNo") orderNo:String): Observable<OrderInfoModel>

    @POST("/orderform/app/order/{enterpriseId}/saveOrUpdateOnes")
    fun saveOrUpdateOnes(@Path("enterpriseId")enterpriseId:Int,@Body body:AddOrderBody):Observable<CommonModel>

    @GET("/authority/staff/current")
    fun getAccountInfo(): Observable<InfoModel>

    /**
     * limit and page are passed through as given. No default is applied here or in getNotices.
     */
    @GET("/notify/message/page")
    fun getMessages(@Query("limit") limit:Int, @Query("page") page:Int):Observable<MessageModel>

    /**
     * Posts with neither a body nor query parameters, so the server relies on the token header
     * alone.
     */
    @POST("/notify/message/updateAllStatus")
    fun updateAllMessageStatus():Observable<CommonModel>

    @POST("/notify/message/updateStatus")
    fun updateMessageStatus(@Query("id") id:String):Observable<CommonModel>

    @GET("/notify/notice/page")
    fun getNotices(@Query("limit") limit: Int, @Query("page") page: Int): Observable<NoticeModel>

    @GET("/notify/notice/getMsgUnreadCount")
    fun getMsgUnreadCount():Observable<MessageCountModel>

    /**
     * A caller that passes only noticeId sends skin=0 and checkNum=1.
     */
    @GET("/notify/notice/noticeDetail")
    fun getNoticeDetail( @Query("noticeId") noticeId:Int, @Query("skin") skin:Int = 0, @Query("checkNum") checkNum:Int = 1):Observable<NoticeDetailModel>

    @GET("/mapMonitor/site/info")
    fun getSiteInfo():Observable<SiteInfoModel>

    /**
     * param is nullable, and Retrofit leaves a null query value out of the URL. Passing null
     * therefore calls the endpoint with no param at all.
     */
    @GET("/mapMonitor/siteMonitor/monitor/vehicle")
    fun getVehicles(@Query("param") param:String?):Observable<ContentModel>

    @GET("/mapMonitor/siteMonitor/search")
    fun searchVehicle(@Query("param") param:String):Observable<SearchResultModel>

    @GET("/mapMonitor/siteMonitor/info")
    fun getVehicleInfo(@Query("deviceNo") deviceNo:String):Observable<VehInfoModel>

    @GET("/mapMonitor/siteMonitor/vehicleAlarmRecord")
    fun getVehicleAlarmRecord(@Query("limit") limit:Int, @Query("page") page:Int, @Query("plateNo") plateNo:String, @Query("type") type:String): Observable<VehicleAlarmModel>

    @POST("/dispatch/sysWsDict/{enterpriseId}/listSysWsDict")
    fun getParamsList(@Path("enterpriseId")enterpriseId:Int,@Query("dictKey") dictKey:String): Observable<ParamsModel>

    /**
     * A caller that omits project sends project=5.
     */
    @GET("/notify/appUpdate/getAndroidVersion")
    fun getNetVersion(@Query("project") project:Int = 5): Observable<NetVersionModel>

    /**
     * A null url is left out of the query, while siteId is always sent.
     */
    @POST("/authority/siter/sign")
    fun getTaskParamsFromCode(@Query("url") url:String?, @Query("siteId") siteId:String): Observable<TaskParamModel>

    /**
     * A caller that omits appType sends appType=0. getSubBanners sends only the path.
     */
    @POST("/dispatch/wsBusinessBannerConfig/{enterpriseId}/listAppWsBusinessBanner")
    fun getBanners(@Path("enterpriseId")enterpriseId:Int,@Query("appType") appType:Int = 0) : Observable<BannerModel>

    @POST("/dispatch/wsBusinessBannerConfig/{enterpriseId}/listAppDeputyWsBanner")
    fun getSubBanners(@Path("enterpriseId")enterpriseId:Int) : Observable<BannerModel>

    /**
     * content, project and type always go as form fields, while a null imgUrl is dropped from the
     * form. A caller that omits project sends the string "3".
     */
    @FormUrlEncoded
    @POST("/notify/enterpriseFeedback/save")
    fun feedback(@Field("content") content: String, @Field("imgUrl") imgUrl: String?,
                 @Field("project") project: String = "3", @Field("type") type: String): Observable<CommonModel>
}
