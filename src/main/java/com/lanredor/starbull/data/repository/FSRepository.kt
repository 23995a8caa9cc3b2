/*
 * Loads the logged-in account's financial standing and uses its arrival to start the rest of the
 * account refresh. getFinancialStanding enqueues the request. A 200 or 201 response with data is
 * stored through mFs, whose setter posts it to the mFinancialStanding LiveData. Currency policy,
 * generic policy, positions, entry orders and price alerts are then requested, and a GET_FS
 * notification is posted. mFs must be assigned before GenericPolicyRepository.getGenericPolicy
 * runs, because that call reads the policy id from it. Other responses and failures only go to
 * AppManager.showError.
 */
package com.lanredor.starbull.data.repository

import androidx.lifecycle.MutableLiveData
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.DealStatus
import com.lanredor.starbull.data.model.FinancialStanding
import com.lanredor.starbull.data.model.response.FinancialStandingResponse
import com.lanredor.starbull.utils.NotificationService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object FSRepository {
    var isFetchedDeals: Boolean = false
    private lateinit var mFsCall: Call<FinancialStandingResponse>
    var mFinancialStanding = MutableLiveData<FinancialStanding>()
    var mFs: FinancialStanding = FinancialStanding()
        set(value) {
            field = value
            mFinancialStanding.postValue(field)
        }

    fun getFinancialStanding(callback: RequestCallBack) {
        TradesRepository.dealStatus = DealStatus.FETCHED_NOTHING
        mFsCall = RetrofitClient.apiInterface.getFinancialStanding(AppManager.instance.loggedInUserId)

        mFsCall.enqueue(object : Callback<FinancialStandingResponse> {

            override fun onResponse(
                call: Call<FinancialStandingResponse>,
                response: Response<FinancialStandingResponse>
            ) {
                if (response.code() == 200 || response.code() == 201) {
                    val answerResponse = response.body()
                    // With no body or data, mFs keeps its previous value, but the follow-up
                    // requests below still run.
                    val standing = answerResponse?.data

                    // Margin shows the used margin
                    standing?.let {
                        standing.margin = standing.usedMargin
                        mFs = it
                    }
                    CurrencyPolicyRepository.getCurrencyPolicy(callback)
                    GenericPolicyRepository.getGenericPolicy()
                    TradesRepository.getPositions(callback)
                    TradesRepository.getEntryOrders()
                    AlertRepository.getPriceAlerts()
                    NotificationService.getInstance()
                        .postNotification(Constants.GET_FS_NOTIFICATION, "")
                } else {
                    AppManager.instance.showError(
                        response.errorBody()!!
                            .string())
                }


            }

            override fun onFailure(
                call: Call<FinancialStandingResponse>,
                t: Throwable
            ) {
                AppManager.instance.showError(t, null)
            }


        })
    }
}
