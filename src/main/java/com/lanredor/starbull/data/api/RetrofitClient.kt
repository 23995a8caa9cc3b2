package com.lanredor.starbull.data.api

import android.os.Handler
import android.os.Looper
import com.lanredor.starbull.BuildConfig
import com.lanredor.starbull.data.AppManager
import com.google.gson.GsonBuilder
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Client of the selected broker's API (AppManager.baseUrl). The session that login opens is the
 * "sessionid" cookie the server sets; the cookie jar keeps it, per host, for every later call.
 * ServersRepository drops the cached builder (retrofitClient = null) and rebuilds apiInterface
 * when the server changes.
 */
object RetrofitClient {

    var retrofitClient: Retrofit.Builder? = null

    private var api: ApiInterface? = null

    private val cookies = HashMap<String, MutableList<Cookie>>()

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            synchronized(this@RetrofitClient.cookies) {
                val stored = this@RetrofitClient.cookies.getOrPut(url.host) { ArrayList() }
                for (cookie in cookies) {
                    stored.removeAll { it.name == cookie.name }
                    if (cookie.expiresAt > System.currentTimeMillis()) stored.add(cookie)
                }
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            synchronized(this@RetrofitClient.cookies) {
                val stored = this@RetrofitClient.cookies[url.host] ?: return emptyList()
                stored.removeAll { it.expiresAt <= System.currentTimeMillis() }
                return stored.filter { it.matches(url) }
            }
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @get:JvmName("apiInterfaceValue")
    @set:JvmName("apiInterfaceValue")
    var apiInterface: ApiInterface
        get() = api ?: getRetrofit().build().create(ApiInterface::class.java).also { api = it }
        set(value) {
            api = value
        }

    fun getApiInterface(): ApiInterface = apiInterface

    fun getRetrofit(): Retrofit.Builder {
        if (retrofitClient == null) {
            val level = if (BuildConfig.BUILD_TYPE.contentEquals("debug"))
                HttpLoggingInterceptor.Level.BODY
            else
                HttpLoggingInterceptor.Level.NONE

            val client = OkHttpClient.Builder()
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cookieJar(cookieJar)
                .addInterceptor(HttpLoggingInterceptor().apply { this.level = level })
                .build()

            retrofitClient = Retrofit.Builder()
                .baseUrl(AppManager.getInstance().baseUrl)
                .client(client)
                // Callers update LiveData and views from the callbacks, so they run on the main thread.
                .callbackExecutor { mainHandler.post(it) }
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            api = null
        }
        return retrofitClient!!
    }

    /**
     * Forgets the session cookies, so the next call goes out without a session.
     */
    fun clearSession() {
        synchronized(cookies) { cookies.clear() }
    }
}
