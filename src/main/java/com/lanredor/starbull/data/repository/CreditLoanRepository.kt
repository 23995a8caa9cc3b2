/*
 * Caches the account's credit loan requests with a fetched flag, and sends their writes. On
 * success, getCreditLoans replaces mCreditLoans and sets fetched. It then either completes the
 * caller's callback or posts a notification. Callers can test isFetched to avoid a reload. New,
 * update and delete calls go through sendRequest and do not touch the cache until the list is
 * loaded again.
 */
package com.lanredor.starbull.data.repository

import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.CreditLoan
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.response.GetCreditLoansResponse
import com.lanredor.starbull.utils.NotificationService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Credit loan requests of the logged-in account. The list counts as fetched from a successful load
 * until setFetched(false) or reset, for example when another account is selected.
 */
object CreditLoanRepository {

    var mCreditLoans: List<CreditLoan> = ArrayList()
    /**
     * Set to true only by a successful load.
     */
    private var fetched = false

    /**
     * Read-only view of the flag; writes go through setFetched or reset.
     */
    val isFetched: Boolean
        get() = fetched

    fun setFetched(fetched: Boolean) {
        this.fetched = fetched
    }

    fun reset() {
        mCreditLoans = ArrayList()
        fetched = false
    }

    /**
     * With a callback, the caller is told when the list is ready. Without one (a Redis message),
     * GetLoanReq is posted so the screens reload it.
     */
    fun getCreditLoans(callback: RequestCallBack? = null) {
        RetrofitClient.apiInterface.getCreditLoans(AppManager.instance.loggedInUserId)
            .enqueue(object : Callback<GetCreditLoansResponse> {
                override fun onResponse(
                    call: Call<GetCreditLoansResponse>,
                    response: Response<GetCreditLoansResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        // A null body or null data stores an empty list, which still counts as
                        // fetched.
                        mCreditLoans = ArrayList(response.body()?.data ?: emptyList())
                        fetched = true
                        if (callback != null) {
                            callback.onSuccess()
                        } else {
                            NotificationService.getInstance()
                                .postNotification(Constants.GET_LOAN_REQ_NOTIFICATION, "")
                        }
                    } else {
                        // The callback is passed to showError with the error text; list and flag
                        // stay as they were.
                        AppManager.instance.showError(response.errorBody()?.string(), callback)
                    }
                }

                override fun onFailure(call: Call<GetCreditLoansResponse>, t: Throwable) {
                    AppManager.instance.showError(t, callback)
                }
            })
    }

    fun newLoanRequest(loanForms: List<DataModel.CreditLoanForm>, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.newLoanRequest(loanForms), callback)
    }

    fun updateLoanRequest(loanForm: DataModel.UpdateCreditLoanForm, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.updateLoanRequest(loanForm), callback)
    }

    fun deleteLoanRequests(requestIds: ArrayList<Long>, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.deleteLoanRequests(requestIds), callback)
    }
}
