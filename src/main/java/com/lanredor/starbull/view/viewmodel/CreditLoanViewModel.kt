/*
 * Exposes the credit loan list to the UI, using the repository's cached loans when they are
 * present and fetching them otherwise. Construction subscribes to the loan request notification
 * and loads once, and each later notification reruns the same load. The progress flag is raised
 * while a fetch runs and lowered on success or failure.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.CreditLoan
import com.lanredor.starbull.data.repository.CreditLoanRepository
import com.lanredor.starbull.utils.NotificationService
import java.util.Observable
import java.util.Observer

class CreditLoanViewModel : ViewModel() {

    private var mLoanList = MutableLiveData<List<CreditLoan>>().apply {
        value = emptyList()
    }

    val mShowProgressBar = MutableLiveData(false)

    var mRequests: ArrayList<CreditLoan> = ArrayList()

    /**
     * Ignores both arguments, so any loan request notification simply reloads from the repository.
     */
    private val getLoanRequestObserver = Observer { _: Observable?, _: Any? ->
        setLoans()
    }

    init {
        getLoanRequestObserver.let {
            NotificationService.getInstance()
                    .addObserver(Constants.GET_LOAN_REQ_NOTIFICATION, getLoanRequestObserver)
        }
        setLoans()
    }

    fun setLoans() {
        mRequests.clear()
        // The cache is used only when it is non-empty and also marked fetched, so an empty fetched
        // result triggers a new request on every call.
        if (!CreditLoanRepository.mCreditLoans.isEmpty() && CreditLoanRepository.isFetched) {
            mRequests.addAll(CreditLoanRepository.mCreditLoans)
            mLoanList.value = mRequests
        } else {
            getRequests()
        }
    }

    fun getRequests() {
        mShowProgressBar.value = true
        CreditLoanRepository.getCreditLoans(object : RequestCallBack{
            override fun onSuccess(message: String) {
                mRequests.clear()
                mShowProgressBar.value = false
                mRequests.addAll(CreditLoanRepository.mCreditLoans)
                mLoanList.value = mRequests
            }

            override fun onFailure(throwable: Throwable) {
                mShowProgressBar.value = false
            }

        }

        )
    }

    fun requestList(): MutableLiveData<List<CreditLoan>> {
        return mLoanList
    }
}
