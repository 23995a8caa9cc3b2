/*
 * Loads an RSS feed for a news detail screen and exposes the parsed channel and any error message
 * as LiveData. getNewsFeed lets the parser fetch the URL itself. fetchForUrlAndParseRawData
 * instead downloads the raw text with OkHttp on the IO dispatcher, so it can rewrite a custom
 * summary tag before parsing. mShowProgressBar starts true and is not changed here.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prof.rssparser.Channel
import com.prof.rssparser.Parser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class NewsDetailViewModel : ViewModel() {
    var mShowProgressBar: MutableLiveData<Boolean> = MutableLiveData()
    init {
        mShowProgressBar.value = true
    }

    private val _snackbar = MutableLiveData<String>()
    val snackbar: LiveData<String>
        get() = _snackbar
    private val _rssChannel = MutableLiveData<Channel>()
    val rssChannel: LiveData<Channel>
        get() = _rssChannel

    private val okHttpClient by lazy { OkHttpClient() }

    fun getNewsFeed(url: String) {
        val parser = Parser.Builder().build()
        viewModelScope.launch {
            try {
                val channel: Channel = parser.getChannel(url)
                _rssChannel.postValue(channel)
            } catch (e: Exception) {
                e.printStackTrace()
                // Setting value directly works because this coroutine runs on viewModelScope's
                // default main dispatcher.
                _snackbar.value = "An error has occurred. Please retry"
                // An empty channel is posted so that observers of rssChannel still receive a
                // result after a failure.
                _rssChannel.postValue(Channel(null, null, null, null, null, null, ArrayList(), null))
            }
        }
    }


    fun fetchForUrlAndParseRawData(url: String) {
        val parser = Parser.Builder().build()

        viewModelScope.launch(Dispatchers.IO) {
            val response = runCatching { okHttpClient.newCall(
                Request
                    .Builder()
                    .url(url)
                    .build()
            ).execute() }.getOrNull()
            // A failed request, a missing body or a read failure gives null.
            val data = runCatching { response?.body?.string() }.getOrNull()

            if (data == null) {
                _snackbar.postValue("Something went wrong!")
                return@launch
            }

            // Feeds carrying the summary in a custom tag get it moved into "description"
            _rssChannel.postValue(
                parser.parse(
                    if (data.contains("fxstnewsns:summary")) {
                        // The order matters: existing description tags are renamed first, so the
                        // renamed summary becomes the only description.
                        data.replace("description", "desc")
                            .replace("fxstnewsns:summary", "description")
                    } else data
                )
            )
        }
    }
}
