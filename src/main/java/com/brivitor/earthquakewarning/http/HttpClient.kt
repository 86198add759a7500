/*
 * Creates the app's single network stack and hands out API repositories built on it. The
 * constructor runs once, building an OkHttp client that sends BASIC-level log output to the app's
 * Logger, and a Retrofit with Gson and RxJava2 adapters. Every call to api() then wraps a new
 * ApiService proxy in a RepositoryImpl, and all of these share that one client.
 */
package com.brivitor.earthquakewarning.http

import com.ihsanbal.logging.Level
import com.ihsanbal.logging.Logger
import com.ihsanbal.logging.LoggingInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class HttpClient private constructor() {
    private val mOkHttpClient: OkHttpClient
    private var mRetrofit: Retrofit? = null

    /**
     * The JVM initializes this holder on the first getInstance call, so the client is built lazily
     * and exactly once, even under concurrent calls.
     */
    private object HttpClientHolder {
        val HOLDER = HttpClient()
    }

    companion object {
        /**
         * The system property brivitor.server, when set, points the app at another server (the
         * tests point it at this machine).
         */
        @JvmField
        val BASE_URL: String = System.getProperty("brivitor.server") ?: "https://mobile.quakealert.example"

        fun getInstance() = HttpClientHolder.HOLDER
    }

    init {
        mOkHttpClient = OkHttpClient.Builder()
                .addInterceptor(
                        LoggingInterceptor.Builder()
                                .logger(object : Logger {
                                    override fun log(level: Int, tag: String, msg: String) {
                                        com.brivitor.earthquakewarning.utils.Logger.v("$tag  $msg")
                                    }

                                })
                                .setLevel(Level.BASIC)
                                .build()
                )
                .build()

        // BASE_URL is fixed when HttpClient is first loaded, so setting the system property after
        // that has no effect on this Retrofit.
        mRetrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(mOkHttpClient)
                .build()
    }


    private fun <T> initService(clazz: Class<T>): T {
        return mRetrofit!!.create(clazz)
    }

    fun api(): RepositoryImpl {
        return RepositoryImpl(initService(ApiService::class.java))
    }
}
