/*
 * Declares the server's HTTP endpoints as a Retrofit interface, which HttpClient turns into a
 * working proxy with Gson decoding and RxJava2 Observables. Each method returns an Observable of a
 * Response envelope whose payload is a String, a VersionInfo or a list of database entities. The
 * request is sent only when that Observable is subscribed. POST and PUT calls take a ready
 * RequestBody, which leaves its encoding to the caller, while most GET calls send their arguments
 * as query or path parameters.
 */
package com.brivitor.earthquakewarning.http

import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.db.entity.NoticeEntity
import com.brivitor.earthquakewarning.db.entity.RecordEntity
import com.brivitor.earthquakewarning.db.entity.SignatureEntity
import com.brivitor.earthquakewarning.event.VersionInfo
import com.brivitor.earthquakewarning.http.subscriber.Response
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    //登陆
    @POST("v1/login")
    fun login(@Body requestBody: RequestBody): Observable<Response<String>>

    //注册
    @POST("v1/users")
    fun register(@Body requestBody: RequestBody): Observable<Response<String>>

    //修改密码
    @PUT("v1/users")
    fun changePassword(@Body requestBody: RequestBody): Observable<Response<String>>

    //获取权限令牌
    @GET("v1/signature")
    fun signature(@Query("key") id: Int): Observable<Response<List<SignatureEntity>>>

    //获取版本更新信息
    @GET("v1/version")
    fun checkVersion(): Observable<Response<VersionInfo>>

    //获取验证码
    @GET("v1/verification")
    fun verifyCode(@Query("phone") phone: String): Observable<Response<String>>

    //上传推送的id
    @POST("v1/mark")
    fun uploadPushId(@Body requestBody: RequestBody): Observable<Response<String>>

    /**
     * 刷新地震预警
     */
    @GET("/v1/earlywarnings")
    fun earlywarns(@Query("start_at") start_at: Long,
                   @Query("updates") updates: Int): Observable<Response<List<EarthquakeEntity>>>


    /**
     * The {id} segment is filled from the Long. This path and the others that start with a slash
     * resolve from the host root, while the v1/... paths above are appended to BASE_URL's own
     * path, so the two forms differ only when BASE_URL carries a path.
     */
    @GET("/v1/earlywarnings/{id}")
    fun earlywarnsById(@Path("id") id: Long): Observable<Response<List<EarthquakeEntity>>>

    /**
     * 刷新反馈信息
     */
    @GET("/v1/feedback")
    fun feedback(@Query("phone") phone: String, @Query("id") id: Int): Observable<Response<List<RecordEntity>>>

    @GET("/v1/announcements")
    fun announcements(@Query("id") id: Int): Observable<Response<List<NoticeEntity>>>


    /**
     * These five feedback posts have the same shape and differ only in path, so the method that is
     * called is all that selects which feedback category the server receives.
     */
    @POST("/v1/feedback/safety")
    fun earlywarnings(@Body requestBody: RequestBody): Observable<Response<String>>

    @POST("/v1/feedback/buildings")
    fun buildings(@Body requestBody: RequestBody): Observable<Response<String>>

    @POST("/v1/feedback/casualties")
    fun casualties(@Body requestBody: RequestBody): Observable<Response<String>>

    @POST("/v1/feedback/traffic")
    fun traffic(@Body requestBody: RequestBody): Observable<Response<String>>

    @POST("/v1/feedback/others")
    fun others(@Body requestBody: RequestBody): Observable<Response<String>>

    @POST("/v1/statistics/earlywarning-effect")
    fun uploadEarthquake(@Body requestBody: RequestBody): Observable<Response<String>>

    @POST("/v1/feedback/usage")
    fun feedbackUsage(@Body requestBody: RequestBody): Observable<Response<String>>

    /**
     * 模拟测试
     */
    @GET("api/data/")
    fun test(@Query("name") name: String): Observable<Response<String>>

    @GET("api/upload")
    fun uoload(@Body requestBody: RequestBody): Observable<Response<String>>
}
