package com.lanredor.starbull.data.repository

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.DealStatus
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.model.response.GetTradesResponse
import com.lanredor.starbull.data.model.response.OperationResponse
import com.lanredor.starbull.data.model.response.OperationResult
import com.lanredor.starbull.utils.NotificationService
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object TradesRepository {

    var mPositions: MutableList<Trade> = ArrayList()
    var mEntryOrders: MutableList<Trade> = ArrayList()
    var mSltpOrders: MutableList<Trade> = ArrayList()

    /**
     * Ticket announced by the last new-position message, and the position named by the last close
     * message with its close price and amount.
     */
    var newTicketId: Long = 0
    var closeTicketId: Long = 0
    var closedPosition: Trade = Trade()

    var dealStatus: DealStatus = DealStatus.FETCHED_NOTHING

    /**
     * Reloads the open positions of the logged-in account and posts GetOpenPositions. During login
     * the login callback comes through here, and its onSuccess is what completes the login.
     */
    fun getPositions(callback: RequestCallBack? = null) {
        RetrofitClient.apiInterface.getPositions(AppManager.instance.loggedInUserId)
            .enqueue(object : Callback<GetTradesResponse> {
                override fun onResponse(
                    call: Call<GetTradesResponse>,
                    response: Response<GetTradesResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        response.body()?.data?.let { data ->
                            data.forEach { setSymbol(it) }
                            mPositions = ArrayList(data)
                            AppManager.instance.initNetDeals()
                        }
                        NotificationService.getInstance()
                            .postNotification(Constants.GETOPENPOSITIONS_NOTIFICATION, "")
                        callback?.onSuccess()
                    } else {
                        AppManager.instance.showError(response.errorBody()?.string(), callback)
                    }
                }

                override fun onFailure(call: Call<GetTradesResponse>, t: Throwable) {
                    AppManager.instance.showError(t, callback)
                }
            })
    }

    /**
     * Reloads the pending orders. SL/TP orders (orderType 5) are kept apart from entry orders.
     */
    fun getEntryOrders() {
        RetrofitClient.apiInterface.getOrders(AppManager.instance.loggedInUserId)
            .enqueue(object : Callback<GetTradesResponse> {
                override fun onResponse(
                    call: Call<GetTradesResponse>,
                    response: Response<GetTradesResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        response.body()?.data?.let { data ->
                            data.forEach { setSymbol(it) }
                            mEntryOrders = data.filter { it.orderType != 5 }.toMutableList()
                            mSltpOrders = data.filter { it.orderType == 5 }.toMutableList()
                        }
                        NotificationService.getInstance()
                            .postNotification(Constants.GETORDERS_NOTIFICATION, "")
                    } else {
                        AppManager.instance.showError(response.errorBody()?.string())
                    }
                }

                override fun onFailure(call: Call<GetTradesResponse>, t: Throwable) {
                    AppManager.instance.showError(t, null)
                }
            })
    }

    private fun setSymbol(trade: Trade) {
        trade.symbol1 = SymbolsRepository.getSymbolById(trade.posCurrencyId) ?: Symbol()
    }

    fun getPositionById(ticketId: Long): Trade? {
        return mPositions.find { it.ticketID == ticketId }
    }

    fun getPendingOrderById(orderId: Long): Trade? {
        return mEntryOrders.find { it.orderId == orderId }
    }

    fun getSltpById(orderId: Long): Trade? {
        return mSltpOrders.find { it.orderId == orderId }
    }

    /**
     * By symbol name when the "isSortByName" preference is set, otherwise newest first.
     */
    fun getSortedPositions(): List<Trade> {
        return if (ATraderApp.prefs.pull(Constants.IS_SORT_BY_NAME, false))
            mPositions.sortedBy { it.symbol1.name }
        else
            mPositions.sortedByDescending { it.posDate }
    }

    /**
     * Entry orders and SL/TP orders in one list, ordered like getSortedPositions.
     */
    fun getSortedOrders(): List<Trade> {
        val orders = mEntryOrders + mSltpOrders
        return if (ATraderApp.prefs.pull(Constants.IS_SORT_BY_NAME, false))
            orders.sortedBy { it.symbol1.name }
        else
            orders.sortedByDescending { it.orderDate }
    }

    fun newMarket(marketForm: DataModel.MarketForm, requestCallBack: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.newMarket(marketForm), requestCallBack)
    }

    /**
     * The arguments fill a MarketForm in the same order: lp is the quote time, sl the requested
     * price ("" for none) and slip the amount.
     */
    fun newMarket(
        price: Double,
        lp: String,
        sl: String,
        slip: Double,
        comment: String,
        symbolId: Int,
        type: Int,
        userID: Int,
        requestCallBack: RequestCallBack
    ) {
        newMarket(
            DataModel.MarketForm(price, lp, sl, slip, comment, symbolId, type, userID),
            requestCallBack
        )
    }

    fun newEntry(entryForm: DataModel.EntryOrderForm, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.newEntry(entryForm), callback)
    }

    fun updateEntry(
        ticketId: String,
        updateEntryForm: DataModel.UpdateEntryForm,
        callback: RequestCallBack
    ) {
        sendRequest(RetrofitClient.apiInterface.updateEntry(ticketId, updateEntryForm), callback)
    }

    fun cancelEntry(orderIds: ArrayList<Long>, requestCallBack: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.cancelEntry(orderIds), requestCallBack)
    }

    fun createSltp(sltpForms: List<DataModel.SltpOrderForm>, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.createSltp(sltpForms), callback)
    }

    fun updateSltp(sltpForm: DataModel.UpdateSltpForm, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.updateSltp(sltpForm), callback)
    }

    fun cancelSltp(orderIds: ArrayList<Long>, requestCallBack: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.cancelSltp(orderIds), requestCallBack)
    }

    fun closeMarket(closeForm: List<DataModel.CloseMarketForm>, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.closeMarket(closeForm), callback)
    }

    fun closeByHedge(
        splitPositionForm: List<DataModel.CloseByHedgeForm>,
        callback: RequestCallBack
    ) {
        sendRequest(RetrofitClient.apiInterface.closeByHedge(splitPositionForm), callback)
    }

    fun transferMoney(transferMoneyForm: DataModel.TransferMoneyForm, callback: RequestCallBack) {
        sendRequest(RetrofitClient.apiInterface.transferMoney(transferMoneyForm), callback)
    }

    fun transferPosition(
        transferPositionForms: List<DataModel.TransferPositionForm>,
        callback: RequestCallBack
    ) {
        sendRequest(RetrofitClient.apiInterface.transferPosition(transferPositionForms), callback)
    }

    /**
     * Joins the messages of the items the server answered with text, one per line. An empty
     * result means every item went through.
     */
    fun parseResponse(data: List<OperationResult>): String {
        val message = StringBuilder()
        for (result in data) {
            if (result.message.isNotEmpty()) {
                message.append(result.message).append("\n")
            }
        }
        return message.toString()
    }
}

/**
 * Sends a write request and reports its outcome as the repositories do: onSuccess("") when done,
 * onSuccess(text) with the server's text when it refused (also for a non-2xx reply), onFailure
 * only when the server could not be reached.
 */
internal fun sendRequest(call: Call<OperationResponse>, callback: RequestCallBack) {
    call.enqueue(object : Callback<OperationResponse> {
        override fun onResponse(
            call: Call<OperationResponse>,
            response: Response<OperationResponse>
        ) {
            if (response.code() == 200 || response.code() == 201) {
                callback.onSuccess(
                    TradesRepository.parseResponse(response.body()?.data ?: emptyList())
                )
            } else {
                callback.onSuccess(errorMessage(response))
            }
        }

        override fun onFailure(call: Call<OperationResponse>, t: Throwable) {
            callback.onFailure(t)
        }
    })
}

/**
 * The "message" of a JSON error body, or the generic request error text when there is none.
 */
internal fun errorMessage(response: Response<*>): String {
    var errorMsg: String = ATraderApp.appContext.getString(R.string.request_error_msg)
    val errorBody = response.errorBody()?.string() ?: return errorMsg
    try {
        val message = JsonParser.parseString(errorBody).asJsonObject.get("message")
        if (message != null && !message.isJsonNull) {
            errorMsg = message.asString
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return errorMsg
}
