/*
 * Fetches the account's trade history for a date range and keeps the last loaded list in
 * mHistories, with a key built from the account id and both dates. A successful response replaces
 * the list and key, then prepares each entry: ENTRY, SLTP, OPEN and CLOSE entries get their symbol
 * set, OPEN and CLOSE entries also get their open date, and every entry gets its date time. The
 * caller's callback gets onSuccess after any HTTP response, including error codes, and gets
 * onFailure only when the request itself fails.
 */
package com.lanredor.starbull.data.repository

import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.HistoryType
import com.lanredor.starbull.data.model.History
import com.lanredor.starbull.data.model.response.GetHistoryResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object HistoryRepository {
    private lateinit var mGetHistoriesCall: Call<GetHistoryResponse>
    private lateinit var mCallback: RequestCallBack
    var mHistories = ArrayList<History>()
    /**
     * The key is plain concatenation with no separator, so account "7" with dates "01" and "05"
     * gives "70105".
     */
    private var mHistoriesKey = ""

    /**
     * The cache is used only when forceFetch is false, the list is non-empty and it was loaded for
     * the same account and dates, so an empty result is refetched every time.
     */
    fun getHistories(fromDate: String, toDate: String, forceFetch: Boolean = true, callback: RequestCallBack){
        // Cached histories are reused unless a fetch is forced
        if(mHistories.isNotEmpty() && !forceFetch && mHistoriesKey == AppManager.instance.loggedInUserId + fromDate + toDate){
            callback.onSuccess()
            return
        }
        // The account id is captured once, so the key saved on success names the account that was
        // requested, even if the login changes before the response arrives.
        val tradingAccountId = AppManager.instance.loggedInUserId
        mGetHistoriesCall =
            RetrofitClient.apiInterface
            .getHistories(
                tradingAccountId,
                fromDate,
                toDate,
                true
            )

        mCallback = callback

        mGetHistoriesCall.enqueue(object : Callback<GetHistoryResponse> {
            override fun onResponse(
                call: Call<GetHistoryResponse>,
                response: Response<GetHistoryResponse>
            ) {
                if (response.code() == 200 || response.code() == 201) {
                    val model = response.body()
                    val data = model?.data

                    data?.let { histories ->
                        mHistories = histories as ArrayList<History>
                        mHistoriesKey = tradingAccountId + fromDate + toDate

                        mHistories.forEach { history ->
                            if (history.historyType == HistoryType.ENTRY.value ||
                                history.historyType == HistoryType.SLTP.value ||
                                history.historyType == HistoryType.OPEN.value ||
                                history.historyType == HistoryType.CLOSE.value
                            ) {
                                history.setSymbol()
                            }

                            if (history.historyType == HistoryType.OPEN.value ||
                                history.historyType == HistoryType.CLOSE.value
                            ) {
                                history.setOpenDate()
                            }

                            history.setDateTime()
                        }
                    }


                }else{
                    // The previous list and key stay in place; showError also receives the
                    // callback, and onSuccess below still runs afterwards.
                    AppManager.instance.showError(response.errorBody()?.string(), callback)
                }
                callback.onSuccess()
            }

            override fun onFailure(
                call: Call<GetHistoryResponse>,
                t: Throwable
            ) {
                AppManager.instance.showError(t, callback)
                // mHistories and its key are left unchanged when the request fails.
                callback.onFailure(t)
            }


        })
    }
}
