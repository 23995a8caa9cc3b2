/*
 * Mirrors CashRequestRepository's requests into LiveData and reloads on GET_CASH_REQ_NOTIFICATION.
 * It reuses the repository list when that list is fetched and non-empty, and otherwise starts a
 * fetch. During a fetch it sets mShowProgressBar, and it publishes the result on success.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.CashRequest
import com.lanredor.starbull.data.repository.CashRequestRepository
import com.lanredor.starbull.utils.NotificationService

import java.util.ArrayList
import java.util.Observable
import java.util.Observer

class CashRequestViewModel : ViewModel() {

    private val mCashRequestList = MutableLiveData<List<CashRequest>>()
    val mShowProgressBar = MutableLiveData<Boolean?>(false)
    val mShowApiError = MutableLiveData<String>()
    var mCashRequests = ArrayList<CashRequest>()
    private val getRequestsObserver = Observer { _: Observable?, _: Any? ->
        setRequestList()
    }

    init {
        mCashRequestList.value = emptyList()
        setRequestList()

        val notificationService = NotificationService.getInstance()
        notificationService.addObserver(Constants.GET_CASH_REQ_NOTIFICATION, getRequestsObserver)
    }

    /**
     * The local list is cleared first; in the fetch path the LiveData keeps its previous value
     * until onSuccess replaces it.
     */
    fun setRequestList() {
        mCashRequests.clear()
        if(CashRequestRepository.mCashRequests.isNotEmpty() && CashRequestRepository.isFetched()) {
            mCashRequests.addAll(CashRequestRepository.mCashRequests)
            mCashRequestList.value = mCashRequests
        }
        else getRequests()
    }

    /**
     * The progress flag is reset on both outcomes. On failure the shown list is left unchanged.
     */
    fun getRequests() {
        mShowProgressBar.value = true
        CashRequestRepository.getCashRequests(object : RequestCallBack {
            override fun onSuccess(message: String) {
                mShowProgressBar.value = false
                mCashRequests.clear()
                mCashRequests.addAll(CashRequestRepository.mCashRequests)
                mCashRequestList.value = mCashRequests
            }

            override fun onFailure(throwable: Throwable) {
                mShowProgressBar.value = false
            }
        })
    }

    fun requestList() : MutableLiveData<List<CashRequest>> {
        return mCashRequestList
    }

    /**
     * Unregisters the observer added in init, so the shared NotificationService no longer calls
     * into this cleared model.
     */
    override fun onCleared() {
        super.onCleared()
        NotificationService.getInstance().removeObserver(Constants.GET_CASH_REQ_NOTIFICATION, getRequestsObserver)
    }
}
