/*
 * Caches the per-symbol trading policies of the logged-in account and pins each policy onto its
 * Symbol in SymbolsRepository. A policy can then be looked up here by symbol id or read straight
 * off the Symbol. Symbols must be loaded first; a policy whose symbol is not found is kept only in
 * mCurrencyPolicies.
 */
package com.lanredor.starbull.data.repository

import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.response.GetCurrencyPolicyResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object CurrencyPolicyRepository {

    /**
     * Replaced on each successful load; a null body or null data keeps the old list.
     */
    var mCurrencyPolicies: List<CurrencyPolicy> = emptyList()

    /**
     * Loads the trading policy of every symbol for the logged-in account and hands each symbol its
     * own. The callback only hears about errors: during login it is the login callback, which
     * TradesRepository.getPositions completes.
     */
    fun getCurrencyPolicy(callback: RequestCallBack) {
        RetrofitClient.apiInterface.getCurrencyPolicies(AppManager.instance.loggedInUserId)
            .enqueue(object : Callback<GetCurrencyPolicyResponse> {
                override fun onResponse(
                    call: Call<GetCurrencyPolicyResponse>,
                    response: Response<GetCurrencyPolicyResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        response.body()?.data?.let { data ->
                            mCurrencyPolicies = data
                            for (policy in data) {
                                // Ids with no loaded Symbol are skipped silently.
                                SymbolsRepository.getSymbolById(policy.currencyId)?.currencyPolicy = policy
                            }
                        }
                    } else {
                        AppManager.instance.showError(response.errorBody()?.string(), callback)
                    }
                }

                override fun onFailure(call: Call<GetCurrencyPolicyResponse>, t: Throwable) {
                    AppManager.instance.showError(t, callback)
                }
            })
    }

    /**
     * Linear search where the first match wins; returns null when the symbol has no policy or
     * nothing is loaded.
     */
    fun getCurrencyPolicyById(symbolId: Int): CurrencyPolicy? {
        return mCurrencyPolicies.find { it.currencyId == symbolId }
    }
}
