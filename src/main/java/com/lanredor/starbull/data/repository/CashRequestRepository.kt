/*
 * Caches the account's cash requests together with a fetched flag, and sends their writes. On
 * success, getCashRequests replaces mCashRequests and sets fetched. It then either completes the
 * caller's callback or posts a notification. Screens can check isFetched to skip a reload. New,
 * update and delete calls go through sendRequest and leave the cache unchanged until the list is
 * loaded again.
 */
package com.lanredor.starbull.data.repository

import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.CashRequest
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.response.GetCashRequestsResponse
import com.lanredor.starbull.utils.NotificationService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Withdrawal requests of the logged-in account. The list counts as fetched from a successful load
 * until setFetched(false) or reset, for example when another account is selected.
 */
object CashRequestRepository {

    var mCashRequests: List<CashRequest> = ArrayList()
    /**
     * Set to true only by a successful load.
     */
    private var fetched = false

    fun isFetched(): Boolean = fetched

    fun setFetched(fetched: Boolean) {
        this.fetched = fetched
    }

    /**
     * Clears list and flag together so isFetched never reports an emptied list as loaded.
     */
    fun reset() {
        mCashRequests = ArrayList()
        fetched = false
    }

    /**
     * With a callback, the caller is told when the list is ready. Without one (a Redis message),
     * GetCashReq is posted so the screens reload it.
     */
    fun getCashRequests(callback: RequestCallBack? = null) {
        RetrofitClient.apiInterface.getCashRequests(AppManager.instance.loggedInUserId)
            .enqueue(object : Callback<GetCashRequestsResponse> {
                override fun onResponse(
                    call: Call<GetCashRequestsResponse>,
                    response: Response<GetCashRequestsResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        // A null body or null data stores an empty list, which still counts as
                        // fetched.
                        mCashRequests = ArrayList(response.body()?.data ?: emptyList())
                        fetched = true
                        if (callback != null) {
                            callback.onSuccess()
                        } else {
                            NotificationService.getInstance()
                                .postNotification(Constants.GET_CASH_REQ_NOTIFICATION, "")
                        }
                    } else {
                        // The callback is passed to showError with the error text; the list and
                        // fetched flag stay as they were.
                        AppManager.instance.showError(response.errorBody()?.string(), callback)
                    }
                }

                override fun onFailure(call: Call<GetCashRequestsResponse>, t: Throwable) {
                    AppManager.instance.showError(t, callback)
                }
            })
    }

    fun newCashRequest(requestForms: List<DataModel.CashRequestForm>, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.newCashRequest(requestForms), callback)
    }

    fun updateCashRequest(requestForm: DataModel.UpdateCashRequestForm, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.updateCashRequest(requestForm), callback)
    }

    fun deleteCashRequests(requestIds: ArrayList<Long>, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.deleteCashRequests(requestIds), callback)
    }
}
