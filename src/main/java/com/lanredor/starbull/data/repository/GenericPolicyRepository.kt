/*
 * Fetches the generic policy whose id comes from FSRepository.mFs and keeps it in mGenericPolicy.
 * That field stays uninitialized until a 200 or 201 response arrives, and reading it earlier
 * throws UninitializedPropertyAccessException, so isPolicyInitialized lets callers check first.
 * Each success stores the eSouq flag in prefs and posts a notification only when that flag is
 * true.
 */
package com.lanredor.starbull.data.repository

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.GenericPolicy
import com.lanredor.starbull.data.model.response.GenericPolicyResponse
import com.lanredor.starbull.utils.NotificationService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object GenericPolicyRepository {
    private lateinit var mGenPolicyCall: Call<GenericPolicyResponse>

    lateinit var mGenericPolicy: GenericPolicy

    fun getGenericPolicy() {
        mGenPolicyCall =
            RetrofitClient.apiInterface.getGenericPolicy(
                "1",
                FSRepository.mFs.clientGenericPolicyId.toString()
            )

        mGenPolicyCall.enqueue(object : Callback<GenericPolicyResponse> {
            override fun onResponse(
                call: Call<GenericPolicyResponse>,
                response: Response<GenericPolicyResponse>
            ) {
                if (response.code() == 200 || response.code() == 201) {
                    mGenericPolicy = response.body()!!.data

                    // The flag is saved whether it is true or false, so the stored value matches
                    // the last successfully fetched policy.
                    ATraderApp.prefs.push(Constants.IS_ESOUQ_ENABLED, mGenericPolicy.enableESouq)

                    if (mGenericPolicy.enableESouq) {
                        NotificationService.getInstance()
                            .postNotification(Constants.GETGENERICPOLICY_NOTIFICATION, "")
                    }

                } else {
                    AppManager.instance.showError(
                        response.errorBody()!!
                            .string())
                }
            }

            override fun onFailure(
                call: Call<GenericPolicyResponse>,
                t: Throwable
            ) {
                AppManager.instance.showError(t, null)
            }


        })

    }


    fun isPolicyInitialized(): Boolean = ::mGenericPolicy.isInitialized
}
