/*
 * Keeps the cached alert list and sends alert writes to the server. getPriceAlerts fetches the
 * alerts of AppManager's logged-in user. It attaches each alert's currency Symbol from
 * SymbolsRepository and sets its item type, replaces mAlerts, and posts the alerts notification,
 * after which screens read mAlerts. The create, update and delete methods only hand their forms to
 * the shared sendRequest, which reports through the callback and leaves mAlerts alone. The list
 * therefore changes only when getPriceAlerts runs again. SymbolsRepository should already be
 * loaded, or alerts get an empty Symbol.
 */
package com.lanredor.starbull.data.repository

import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.AlertType
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Alert
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.response.GetAlertsResponse
import com.lanredor.starbull.utils.NotificationService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Price and frequency alerts of the logged-in account. Changes made here come back as Redis
 * messages, which reload the list through getPriceAlerts.
 */
object AlertRepository {

    /**
     * Replaced as a whole on each successful load and never edited in place here; it starts empty.
     */
    var mAlerts: List<Alert> = ArrayList()

    /**
     * Loads price and frequency alerts together (frequency alerts have symbolType 0) and posts
     * GetAlerts.
     */
    fun getPriceAlerts() {
        RetrofitClient.apiInterface.getAlerts(AppManager.instance.loggedInUserId)
            .enqueue(object : Callback<GetAlertsResponse> {
                override fun onResponse(
                    call: Call<GetAlertsResponse>,
                    response: Response<GetAlertsResponse>
                ) {
                    // Only 200 and 201 count as success; any other status shows the error body
                    // text and keeps the old list.
                    if (response.code() == 200 || response.code() == 201) {
                        // A null body or null data keeps the previous list, yet the notification
                        // below is still posted.
                        response.body()?.data?.let { data ->
                            for (alert in data) {
                                // An unknown currencyId falls back to an empty Symbol, so later
                                // code never meets a null currency.
                                alert.currency = SymbolsRepository.getSymbolById(alert.currencyId) ?: Symbol()
                                alert.itemType =
                                    if (alert.symbolType == 0) AlertType.TYPE_FREQ else AlertType.TYPE_PRICE
                            }
                            mAlerts = ArrayList(data)
                        }
                        NotificationService.getInstance()
                            .postNotification(Constants.GETALERTS_NOTIFICATION, "")
                    } else {
                        AppManager.instance.showError(response.errorBody()?.string())
                    }
                }

                override fun onFailure(call: Call<GetAlertsResponse>, t: Throwable) {
                    // Network or conversion failure is shown with no callback to notify.
                    AppManager.instance.showError(t, null)
                }
            })
    }

    fun newPriceAlert(priceAlerts: List<DataModel.PriceAlertForm>, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.newPriceAlert(priceAlerts), callback)
    }

    fun newFreqAlert(freqAlerts: List<DataModel.FrequentAlertForm>, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.newFreqAlert(freqAlerts), callback)
    }

    fun updatePriceAlert(priceAlert: DataModel.UpdatePriceForm, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.updatePriceAlert(priceAlert), callback)
    }

    fun updateFreqAlert(freqAlert: DataModel.UpdateFreqAlertForm, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.updateFreqAlert(freqAlert), callback)
    }

    /**
     * The ids go as the request body; the outcome reaches only the callback, not mAlerts.
     */
    fun deletePriceAlerts(alertIds: ArrayList<Long>, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.deletePriceAlerts(alertIds), callback)
    }

    fun deleteFreqAlerts(alertIds: ArrayList<Long>, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.deleteFreqAlerts(alertIds), callback)
    }
}
