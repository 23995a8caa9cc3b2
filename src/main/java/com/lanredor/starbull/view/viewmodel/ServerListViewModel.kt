/*
 * Builds the server list the UI shows from a repository-backed LiveData that fetchServers
 * replaces. getServerList lays out a history header, up to three recently used servers, a
 * recommended header, then recommended servers, while getSearchedServersList filters the same data
 * by keyword. Recently used server names are kept in preferences as one "|"-joined string, trimmed
 * to the newest three on write and read back newest-last. Both list builders clear and return the
 * same mShowableList, so a list returned earlier changes on the next call.
 */
package com.lanredor.starbull.view.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Server
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.utils.NetworkUtils

class ServerListViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * Starts empty so the value!! reads work before any fetch; it is later replaced wholesale by
     * repository LiveData rather than updated.
     */
    private var mList: MutableLiveData<List<Server>> = MutableLiveData<List<Server>>().apply {
        value = emptyList()
    }

    /**
     * Stays true until a fetch callback reports success or failure.
     */
    val mShowProgressBar: MutableLiveData<Boolean> = MutableLiveData(true)
    val mShowNetworkError: MutableLiveData<Boolean> = MutableLiveData()
    val mShowApiError:MutableLiveData<String> = MutableLiveData()
    private var mRepository: ServersRepository = ServersRepository.getInstance()
    private var mHistoryList: ArrayList<Server> = arrayListOf()
    private var mRecommendList: ArrayList<Server> = arrayListOf()
    /**
     * This is a shared output buffer, and callers receive this same instance rather than a copy.
     */
    private var mShowableList: ArrayList<Server> = arrayListOf()

    fun getServerList(): List<Server> {
        mList = mRepository.getAllServers()
        mShowableList.clear()
        // When the repository holds no servers, no header rows are produced either.
        return if (mList.value!!.isNotEmpty()){

            getRecommendServers()
            getHistoryServers()

            // Header row for the history section
            mShowableList.add(Server(showSeparatorLines = true))
            if (mHistoryList.isNotEmpty()) {
                mShowableList.addAll(mHistoryList)
            }
            // Header row for the recommended section
            mShowableList.add(
                Server(
                    showSeparatorLines = true,
                    canShowRecommendText = true
                )
            )
            if (mRecommendList.isNotEmpty()) {
                mShowableList.addAll(mRecommendList)
            }
            mShowableList
        }else emptyList()
    }

    /**
     * A server is kept if any of its keywords contains the keyword, ignoring case, so "dem"
     * matches "Demo". An empty keyword keeps every server that has at least one keyword.
     */
    fun getSearchedServersList(keyword: String): ArrayList<Server> {
        mShowableList.clear()
        if (mList.value!!.isNotEmpty()){
            mList.value!!.forEach {
                val filteredList = it.keywordsList.filter { word ->
                    word.contains(keyword, true)
                }

                if (filteredList.isNotEmpty()) {
                    mShowableList.add(it)
                }
            }
        }
        return mShowableList
    }

    fun fetchServers(forceFetch: Boolean): MutableLiveData<List<Server>> {
        // Without a connection, mList is left unchanged and its current LiveData is returned.
        if (NetworkUtils.isConnectionAvailable(app.baseContext))
            // Both callbacks hide the progress bar, and failure also publishes the throwable's
            // message and shows a toast.
            mList = mRepository.getServers(object : RequestCallBack {
                override fun onSuccess(message: String) {
                    mShowProgressBar.value = false
                }

                override fun onFailure(throwable: Throwable) {
                    mShowProgressBar.value = false
                    mShowApiError.value = throwable.message
                    Toast.makeText(app.baseContext, "Couldn't fetch the exercises", Toast.LENGTH_SHORT).show()
                }
            }
            , forceFetch
            )
        else
            mShowNetworkError.value = true

        return mList
    }

    fun getRecommendServers(): ArrayList<Server> {
        mRecommendList.clear()
        mList.value!!.forEach {
            // A server is recommended when its companyName matches a fixed name, ignoring case.
            if (it.companyName.equals("Ark Technologies Demo", true)) {
                mRecommendList.add(it)
            }

        }
        return mRecommendList
    }

    fun getHistoryServers() {
        mHistoryList.clear()
        val serverNamesList = getServerNamesFromPref()

        // With no saved history, the current server's name becomes the only entry.
        if (serverNamesList.isEmpty())
            serverNamesList.add(AppManager.getInstance().currentServerName)

        // Most recent first, at most 3 entries
        var i = serverNamesList.size - 1
        while (i >= 0 && mHistoryList.size < 3) {
            // This walks from the newest entry at the end toward the oldest. A duplicate server is
            // skipped but still uses up an index, so fewer than three may be added.
            val server = mRepository.getServerByName(serverNamesList[i])

            if (!mHistoryList.contains(server))
                mHistoryList.add(server)
            i--
        }
    }

    fun addServerToSharedPref(server: Server) {
        val serverNamesList = getServerNamesFromPref()
        if (serverNamesList.contains(server.companyName))
            serverNamesList.remove(server.companyName)

        // Re-adding at the end marks the name as most recent, so [A,B,C] plus A becomes [B,C,A].
        serverNamesList.add(server.companyName!!)
        // Only the last three names are kept, so [A,B,C,D] is stored as "B|C|D".
        val startIndex = if (serverNamesList.size > 3) {
            serverNamesList.size - 3
        } else {
            0
        }
        ATraderApp.prefs.push(Constants.SERVER_NAMES, ArrayList(serverNamesList.subList(startIndex, serverNamesList.size)).joinToString("|"))
    }

    fun getServersUrlFromPref(): ArrayList<String> {
        val serverUrls = ATraderApp.prefs.pull(Constants.SERVER_URLS, "")
        val serverUrlsList = ArrayList(serverUrls.split("|"))
        // Splitting an empty string yields one empty element, so the list is cleared to return
        // nothing.
        if (serverUrls == "")
            serverUrlsList.clear()
        return serverUrlsList
    }

    fun getServerNamesFromPref(): ArrayList<String> {
        val serverNames = ATraderApp.prefs.pull(Constants.SERVER_NAMES, "")
        val serverNamesList = ArrayList(serverNames.split("|"))
        // The clear drops the single empty element that split returns for an absent value.
        if (serverNames == "")
            serverNamesList.clear()
        return serverNamesList
    }
}
