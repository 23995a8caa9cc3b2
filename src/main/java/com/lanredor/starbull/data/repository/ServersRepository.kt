/*
 * Fetches the server list over HTTP, caches it in a LiveData, and picks and saves the current
 * server. getServers is the entry point. It returns the cached list unless forced; otherwise it
 * enqueues a call built by getRetrofit, whose base URL is AppConfig.serverJsonUrls at urlIndex.
 * After a failure or an unexpected status at index 0, switchToDifferentLink moves to index 1 and
 * calls getServers again; a second miss resets the index and reports to the stored callback. A
 * chosen server goes through setCurrentServer, which updates AppManager, rebuilds RetrofitClient's
 * API and writes the server to preferences.
 */
package com.lanredor.starbull.data.repository

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.BuildConfig
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.ApiInterface
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Server
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class ServersRepository {

    /**
     * Index into AppConfig.serverJsonUrls used by getRetrofit. A miss at 0 raises it once to 1,
     * and every finished fetch sets it back to 0.
     */
    private var urlIndex = 0

    private var mServerList = MutableLiveData<List<Server>>()
    /**
     * Holds the callback from the latest getServers call. The retry in switchToDifferentLink
     * passes it back in, so a retried fetch still reports to the caller that started it.
     */
    private lateinit var mCallback: RequestCallBack

    private lateinit var mServerCall: Call<List<Server>>

    /**
     * Cached builder. When it is null, the next getRetrofit call builds a new one from the current
     * urlIndex.
     */
    var retrofitClient: Retrofit.Builder? = null

    var apiInterface: ApiInterface

    companion object {
        private var mInstance: ServersRepository? = null
        /**
         * The last server applied, shared through the companion. It stays an empty Server() until
         * a fetch or setCurrentServer replaces it.
         */
        var currentServer = Server()

        fun getInstance(): ServersRepository {
            if(mInstance==null) {
                synchronized(ServersRepository) {
                    mInstance = ServersRepository()
                }
            }
            return mInstance!!
        }
    }

    /**
     * The OkHttp builder is made once on first use, with a 20 s connect timeout and a 30 s read
     * timeout. getRetrofit calls build() on it each time it creates a new Retrofit.
     */
    private val okHttpClient = lazy {

        //Log body is allowed in debug mode only
        val level = if(BuildConfig.BUILD_TYPE.contentEquals("debug"))
            HttpLoggingInterceptor.Level.BODY
        else
            HttpLoggingInterceptor.Level.NONE

        val loggingInterceptor = HttpLoggingInterceptor().apply {
            this.level = level
        }

        OkHttpClient.Builder()
            .connectTimeout(20000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .addInterceptor(loggingInterceptor)
    }

    init {
        // Starts with an empty list so the non-null assertions in getServers and in the lookups
        // hold before the first fetch.
        mServerList.value = emptyList()

        apiInterface = getRetrofit().build().create(ApiInterface::class.java)


    }

    /**
     * Returns the same LiveData in every case. When a fetch is made, the list arrives later as its
     * value, and the callback fires only after the current server has been chosen.
     */
    fun getServers(callback: RequestCallBack, forceFetch:Boolean):MutableLiveData<List<Server>> {
        mCallback = callback
        if(mServerList.value!!.isNotEmpty() && !forceFetch) {
            callback.onSuccess()
            return mServerList
        }

        // Unix time in seconds, passed to apiInterface.getServers; for example, 1700000000123 ms
        // becomes "1700000000".
        val serverTime: String = (System.currentTimeMillis() / 1000).toString()

        // During a retry, switchToDifferentLink has already built the builder for the next URL, so
        // this step is skipped. After a finished fetch the builder is null, so the first URL is
        // used again.
        if (retrofitClient == null) apiInterface = getRetrofit().build().create(ApiInterface::class.java)
        mServerCall = apiInterface.getServers(serverTime)

        mServerCall.enqueue(object: Callback<List<Server>>{
            override fun onResponse(
                call: Call<List<Server>>,
                response: Response<List<Server>>
            ) {
                // Only 200 and 201 count as success. Any other code takes the retry path; if the
                // second URL also returns such a code, onSuccess is still called and the list is
                // left unchanged.
                when(response.code()) {
                    200, 201 -> {

                        if(response.body() != null) {
                            mServerList.value = response.body()!!

                            // When a company name is set in resources, the last server whose
                            // companyName matches it, ignoring case, becomes current. If none
                            // matches, currentServer stays as it was.
                            val compName = ATraderApp.appContext.getString(R.string.COMPANY_NAME)
                            if (compName.isNotEmpty()) {
                                mServerList.value!!.findLast {
                                    it.companyName.equals(
                                        compName,
                                        true
                                    )
                                }.let { server ->
                                    if (server!=null)
                                        setCurrentServer(server)
                                }
                            } else if (mServerList.value!!.isNotEmpty()) {
                                // An empty baseUrl means nothing was selected yet, so the first
                                // server is taken. An empty list leaves currentServer unchanged.
                                if(AppManager.getInstance().baseUrl == "") {
                                    setCurrentServer(mServerList.value!![0])
                                    ATraderApp.prefs.push(Constants.SERVER_NAMES, mServerList.value!![0].companyName)
                                } else {
                                    // The stored name is kept only if that server's URL still
                                    // equals the stored baseUrl. In that case it is marked
                                    // selected and saved again without rebuilding RetrofitClient;
                                    // otherwise the first server replaces it.
                                    currentServer = getServerByName(AppManager.getInstance().currentServerName)

                                    if (currentServer.serverUrl == AppManager.getInstance().baseUrl) {
                                        currentServer.selected = true
                                        saveSelectedServerToPref()
                                    } else {
                                        setCurrentServer(mServerList.value!![0])
                                        ATraderApp.prefs.push(Constants.SERVER_NAMES, mServerList.value!![0].companyName)

                                    }
                                }
                            }
                        }

                        // Clearing the index and the builder makes the next fetch start again from
                        // the first URL.
                        urlIndex = 0
                        retrofitClient = null
                        mCallback.onSuccess()
                    }
                    else -> {
                        // Only the first URL gets a retry. switchToDifferentLink moves to the next
                        // URL and calls getServers again, and a miss there ends the chain.
                        if (urlIndex == 0) {
                            switchToDifferentLink()
                        } else {
                            urlIndex = 0
                            retrofitClient = null
                            mCallback.onSuccess()
                        }
                    }
                }
            }

            // Follows the same retry rule as a bad status code, but the final miss goes to
            // onFailure with the throwable.
            override fun onFailure(call: Call<List<Server>>, t: Throwable) {
                if (urlIndex == 0) {
                    switchToDifferentLink()
                } else {
                    urlIndex = 0
                    retrofitClient = null
                    mCallback.onFailure(t)
                }
            }

        })
        return mServerList
    }

    fun getAllServers():MutableLiveData<List<Server>> {
        return mServerList
    }

    /**
     * Case-insensitive search of the cached list. It returns the first match, or a new empty
     * Server() when nothing matches, so callers never get null.
     */
    fun getServerByUrl(url: String): Server {
        mServerList.value!!.forEach { item ->
            if(item.serverUrl.equals(url, true))
                return item
        }
        return Server()
    }

    /**
     * Works like getServerByUrl but matches on companyName; getServers relies on the empty
     * Server() returned for an unknown name.
     */
    fun getServerByName(name: String): Server {
        mServerList.value!!.forEach { item ->
            if(item.companyName.equals(name, true))
                return item
        }
        return Server()
    }

    /**
     * Stores the server in the companion and in AppManager, replaces RetrofitClient's API
     * interface, marks the server selected and writes it to preferences.
     */
    fun setCurrentServer(server: Server) {
        currentServer = server
        AppManager.getInstance().baseUrl = currentServer.serverUrl

        RetrofitClient.retrofitClient = null
        RetrofitClient.apiInterface =
            RetrofitClient.getRetrofit().build().create(ApiInterface::class.java)
        AppManager.getInstance().currentServerName = currentServer.companyName

        currentServer.selected = true

        saveSelectedServerToPref()
    }


    /**
     * Writes each listed field of currentServer under its own preference key, so the preferences
     * describe the same server that currentServer holds.
     */
    fun saveSelectedServerToPref() {
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_URL, currentServer.serverUrl)
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_NAME, currentServer.companyName)
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_FACEBOOK, currentServer.companyFacebook)
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_HideMilliSecs, currentServer.hideMilliseconds)
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_AfterLoginMessage, currentServer.afterLoginMessage)
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_HideBuyStopSellStop, currentServer.hideBuyStopSellStop)
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_OfficeAsGroup, currentServer.officeAsGroup)
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_DefaultFrequency, currentServer.defaultMobileUpdateFrequency)
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_REDIS_HOST, currentServer.redisUrl)
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_REDIS_PW, currentServer.redisPW)
        ATraderApp.prefs.push(Constants.SELECTED_SERVER_ForceUpdate, currentServer.androidUpdateForce)
    }

    /**
     * Creates a builder only while the cached one is null, using serverJsonUrls[urlIndex] as the
     * base URL and lenient Gson parsing.
     */
    fun getRetrofit(): Retrofit.Builder {
        if (retrofitClient == null) {
            val gson = GsonBuilder()
                .setLenient()
                .create()

            retrofitClient = Retrofit.Builder().baseUrl(AppConfig.serverJsonUrls[urlIndex])
                .client(okHttpClient.value.build())
                // The callbacks update LiveData, so they run on the main thread.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addConverterFactory(GsonConverterFactory.create(gson))
        }
        return retrofitClient!!
    }

    /**
     * Moves to the next URL and rebuilds apiInterface for it, then fetches again with forceFetch
     * true so the cached list is not returned instead. For example, a failure at index 0 leads to
     * one repeat of the request at index 1.
     */
    fun switchToDifferentLink() {
        urlIndex++
        retrofitClient = null
        apiInterface = getRetrofit().build().create(ApiInterface::class.java)

        getServers(mCallback, true)
    }
}
