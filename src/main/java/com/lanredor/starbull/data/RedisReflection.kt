/*
 * Receives string messages from JedisClient as an Observer, parses each as JSON, and acts on it on
 * the main thread only when AFFECTED_ID matches the logged-in user id. Each FUNCTION_TOKEN value
 * leads to one of several actions: a refresh through a repository, a user message, or both.
 * Messages are a Toast when the main activity is in the background and a snackbar with a switch
 * action otherwise. Trading refreshes all go through updateTradingData, which isLoggedOut can
 * block; the refresh stores the financial standing, asks TradesRepository for positions and entry
 * orders, and posts GET_FS_NOTIFICATION. For physical users, an observer on
 * GETOPENPOSITIONS_NOTIFICATION shows either a new-position alert or, after a 400 ms timer, a
 * close-position alert.
 */
package com.lanredor.starbull.data

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants.Companion.ACTION_SWITCH_ALERT
import com.lanredor.starbull.data.global.Constants.Companion.ACTION_SWITCH_HISTORY
import com.lanredor.starbull.data.global.Constants.Companion.ACTION_SWITCH_TRADE
import com.lanredor.starbull.data.global.Constants.Companion.GETOPENPOSITIONS_NOTIFICATION
import com.lanredor.starbull.data.global.Constants.Companion.GET_FS_NOTIFICATION
import com.lanredor.starbull.data.global.DealStatus
import com.lanredor.starbull.data.model.FinancialStanding
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.model.response.FinancialStandingResponse
import com.lanredor.starbull.data.repository.AlertRepository
import com.lanredor.starbull.data.repository.CashRequestRepository
import com.lanredor.starbull.data.repository.CreditLoanRepository
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.MailRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.utils.NotificationService
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap
import java.util.Observable
import java.util.Observer
import java.util.Timer
import java.util.TimerTask

/**
 * Kotlin creates this singleton on first access, so it registers with JedisClient in init only
 * then; no message reaches update before something touches RedisReflection.
 */
object RedisReflection : Observer {

    /**
     * Bound to the main looper, so the posted runnable can touch dialogs, toasts and the activity
     * whatever thread JedisClient notifies from.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    init {
        JedisClient.addObserver(this)
    }

    // Messages pushed from Redis are dispatched on the main thread by FUNCTION_TOKEN for the logged-in user
    override fun update(obs: Observable?, arg: Any?) {

        // Parsing and dispatch run inside this runnable, so any exception is caught by its own try
        // block and never reaches the JedisClient caller.
        val runnableCode = Runnable {

            try {
                // Arguments that are not a String are ignored without any log.
                if (arg is String) {
                    val mainActivity = ATraderApp.mainActivity
                    // Malformed text makes JSONObject throw a JSONException, which the catch below
                    // logs.
                    val json = JSONObject(arg.toString())
                    // A message missing either key is dropped with no effect.
                    if (json.has("FUNCTION_TOKEN") && json.has("AFFECTED_ID")) {
                        val functionToken = json.getString("FUNCTION_TOKEN")
                        val affectedId = json.getString("AFFECTED_ID")
                        // The user check compares ignoring case, and both dispatch blocks repeat
                        // it; messages for another user skip both blocks.
                        if (affectedId.equals(AppManager.getInstance().loggedInUserId, ignoreCase = true)) {
                            // getJSONObject throws when "data" is absent, which ends handling of
                            // the whole message, including the second block below.
                            val jsonData = json.getJSONObject("data")
                            // Tokens are compared as strings, so "35" and "41" share this branch:
                            // a trading refresh first, then a message only when ticketId is
                            // present.
                            if (functionToken.equals("35", ignoreCase = true) || functionToken.equals("41", ignoreCase = true)) {
                                updateTradingData()
                                if (jsonData.has("ticketId")) {
                                    val ticketId = jsonData.getString("ticketId")
                                    if (mainActivity != null) {
                                        val message = ATraderApp.appContext.getString(R.string.new_position_notification, ticketId)
                                        // The choice between Toast and snackbar follows
                                        // isInBackground; the snackbar carries
                                        // ACTION_SWITCH_TRADE.
                                        if (mainActivity.isInBackground) {
                                            Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                        } else {
                                            mainActivity.showSnackBarWithAction(message, ACTION_SWITCH_TRADE)
                                        }
                                    }
                                    // The observer is registered before newTicketId is set; toLong
                                    // throws NumberFormatException for a non-numeric ticketId, and
                                    // the catch below takes it.
                                    if (AppManager.getInstance().currentUser().isPhysical) {
                                        NotificationService.getInstance().addObserver(GETOPENPOSITIONS_NOTIFICATION, getOpenPositionsObserver)
                                        TradesRepository.newTicketId = ticketId.toLong()
                                    }
                                }
                            }
                            else if (functionToken.equals("34", ignoreCase = true)) {
                                // This dialog uses the current activity as its context.
                                val alert = AlertDialog.Builder(ATraderApp.currentActivity())
                                alert.setTitle(jsonData.getString("noteSubject"))
                                alert.setMessage(jsonData.getString("noteBody"))
                                alert.setPositiveButton(android.R.string.ok) {
                                        dialog, _ -> dialog.cancel()
                                }
                                alert.show()
                                // The note is shown once: the "34" case below is not reached.
                                return@Runnable
                            }
                            else if (functionToken.equals("36", ignoreCase = true)) {
                                updateTradingData()
                            }
                            else if (functionToken.equals("38", ignoreCase = true) || functionToken.equals("42", ignoreCase = true)) {
                                // The id is stored before the lookup; when the repository has no
                                // position with that id, a fresh Trade takes its place so the
                                // close price and amount can still be set.
                                val positionId = jsonData.getString("openTicketId")
                                TradesRepository.closeTicketId = positionId.toLong()
                                TradesRepository.closedPosition = TradesRepository.getPositionById(TradesRepository.closeTicketId)?:Trade()
                                TradesRepository.closedPosition.closePrice = jsonData.getDouble("closePrice")
                                TradesRepository.closedPosition.closeAmount = jsonData.getDouble("closeAmount")

                                // The closed position is captured and filled in before this
                                // refresh is requested.
                                updateTradingData()
                                // The message shows the openTicketId text as received, not the
                                // parsed Long.
                                val message = mainActivity.getString(R.string.close_position_notification, positionId)
                                if (mainActivity.isInBackground) {
                                    Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                } else {
                                    mainActivity.showSnackBarWithAction(message, ACTION_SWITCH_HISTORY)
                                }
                                // Same observer registration as for a new position, but
                                // newTicketId is not set here, so the observer's choice rests on
                                // whatever value it already holds.
                                if (AppManager.getInstance().currentUser().isPhysical) {
                                    NotificationService.getInstance().addObserver(GETOPENPOSITIONS_NOTIFICATION, getOpenPositionsObserver)
                                }
                            }
                            else if (functionToken.equals("40", ignoreCase = true)) {
                                updateTradingData()
                            }
                            else if (functionToken.equals("37", ignoreCase = true)) {
                                updateTradingData()
                            }
                            else if (functionToken.equals("39", ignoreCase = true)) {
                                updateTradingData()
                            }
                            else if (functionToken.equals("59", ignoreCase = true)) {
                                // The refresh is delayed by 1000 ms; Handler() without arguments
                                // uses the calling thread's looper, which here is the main looper
                                // because this code runs in the posted runnable.
                                Handler().postDelayed({ updateTradingData() }, 1000)
                            }
                            else if (functionToken.equals("43", ignoreCase = true)) {
                                updateTradingData()
                                // The hedge message names two tickets, taken from openTicketId1
                                // and openTicketId2.
                                val message = mainActivity.getString(R.string.close_by_hedge_notification, jsonData.getString("openTicketId1"), jsonData.getString("openTicketId2"))
                                if (mainActivity.isInBackground) {
                                    Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                } else {
                                    mainActivity.showSnackBarWithAction(message, ACTION_SWITCH_HISTORY)
                                }
                            }
                            else if (functionToken.equals("47", ignoreCase = true) || functionToken.equals("48", ignoreCase = true) || functionToken.equals("51", ignoreCase = true)) {
                                updateTradingData()
                                val orderId = jsonData.getString("orderID")
                                if (mainActivity != null) {

                                    // The default text is for a new entry order, replaced for "48"
                                    // and "51"; for example, token "51" with orderID "7" shows
                                    // order_update_sltp_notification filled with "7".
                                    var message = mainActivity.getString(R.string.new_entry_order_notification, orderId)
                                    if (functionToken.equals("48", ignoreCase = true)) {
                                        message = mainActivity.getString(R.string.order_update_entry_notification, orderId)
                                    }
                                    if (functionToken.equals("51", ignoreCase = true)) {
                                        message = mainActivity.getString(R.string.order_update_sltp_notification, orderId)
                                    }
                                    if (mainActivity.isInBackground) {
                                        Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                    } else {
                                        mainActivity.showSnackBarWithAction(message, ACTION_SWITCH_TRADE)
                                    }
                                }
                            }
                            else if (functionToken.equals("50", ignoreCase = true)) {
                                // Token "50" refreshes and then announces an SL/TP order by its
                                // orderID.
                                updateTradingData()

                                val orderId = jsonData.getString("orderID")
                                if (mainActivity != null) {

                                    val message = mainActivity.getString(R.string.new_sltp_order_notification, orderId)
                                    if (mainActivity.isInBackground) {
                                        Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                    } else {
                                        mainActivity.showSnackBarWithAction(message, ACTION_SWITCH_TRADE)
                                    }
                                }
                            }
                            else if (functionToken.equals("49", ignoreCase = true) || functionToken.equals("52", ignoreCase = true)) {
                                updateTradingData()

                                val orderId = jsonData.getString("orderID")
                                // Cancel messages use ACTION_SWITCH_HISTORY rather than the trade
                                // action.
                                val message = mainActivity.getString(R.string.cancel_order_notification, orderId)
                                if (mainActivity.isInBackground) {
                                    Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                } else {
                                    mainActivity.showSnackBarWithAction(message, ACTION_SWITCH_HISTORY)
                                }
                            }
                        }
                        // Second dispatch pass over the same message, run after the first. It
                        // matches tokens exactly with when rather than ignoring case, and it
                        // handles account-side events such as mail, alerts, cash and loans.
                        if (affectedId.equals(AppManager.getInstance().loggedInUserId, ignoreCase = true)) {
                            val data = json.getJSONObject("data")
                            when (functionToken) {
                                "34" -> {
                                    // This dialog is built with the application context instead of
                                    // the current activity.
                                    val alert = AlertDialog.Builder(ATraderApp.appContext)
                                    alert.setTitle(data.getString("noteSubject"))
                                    alert.setMessage(data.getString("noteBody"))
                                    alert.setPositiveButton(android.R.string.ok) {
                                        dialog, _ -> dialog.cancel()
                                    }
                                    alert.show()
                                }
                                "60" -> {
                                    // The mail is stored as the raw JSON text of the data object.
                                    val mail = data.toString()
                                    MailRepository.addNewMail(mail)
                                }
                                "61", "62" -> {
                                    // Both tokens trigger a reload of the last month's mail
                                    // instead of using the pushed data.
                                    getMails()
                                }
                                "80", "90" -> {
                                    getAlerts()
                                    // Update-alert messages always use a Toast, even when the
                                    // activity is in the foreground.
                                    var message = mainActivity.getString(R.string.update_alert_notification, data.getString("id"))
                                    Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                }
                                "81", "82", "91" -> {
                                    getAlerts()
                                }
                                "79", "89" -> {
                                    getAlerts()
                                    // New alerts follow the background rule, with
                                    // ACTION_SWITCH_ALERT on the snackbar.
                                    var message = mainActivity.getString(R.string.new_alert_notification, data.getString("id"))
                                    if (mainActivity.isInBackground) {
                                        Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                    } else {
                                        mainActivity.showSnackBarWithAction(message, ACTION_SWITCH_ALERT)
                                    }
                                }
                                "94" -> {
                                    // Cash-request tokens reload the whole list; "94" and "95"
                                    // also show a Toast with the requestId, while "96" and "97"
                                    // only reload.
                                    CashRequestRepository.getCashRequests()
                                    var message = mainActivity.getString(R.string.new_cash_request_notification, data.getString("requestId"))
                                    Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                }
                                "95" -> {
                                    CashRequestRepository.getCashRequests()
                                    var message = mainActivity.getString(R.string.update_cash_request_notification, data.getString("requestId"))
                                    Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                }
                                "96", "97" -> {
                                    CashRequestRepository.getCashRequests()
                                }
                                "98" -> {
                                    // Loan tokens follow the same pattern: "98" and "99" reload
                                    // and show a Toast, while "100" to "103" only reload.
                                    CreditLoanRepository.getCreditLoans()
                                    var message = mainActivity.getString(R.string.new_loan_request_notification, data.getString("requestId"))
                                    Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                }
                                "99" -> {
                                    CreditLoanRepository.getCreditLoans()
                                    var message = mainActivity.getString(R.string.update_loan_request_notification, data.getString("requestId"))
                                    Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show()
                                }
                                "100", "101", "102", "103" -> {
                                    CreditLoanRepository.getCreditLoans()
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception (JSON, number parsing, null) is logged under the tag "error" and
                // the rest of the message is dropped; side effects done before the throw stay in
                // place.
                Log.e("error", e.toString())
            }
        }

        // post returns at once, and the main looper runs messages in the order they were posted.
        mHandler.post(runnableCode)
    }

    /**
     * Fires when open positions are next reported. A positive newTicketId shows the new-position
     * alert; otherwise, for a physical user, runAlertTimer runs, which does nothing when
     * showCloseAlert is false.
     */
    private val getOpenPositionsObserver = Observer { obs: Observable, arg: Any? ->
        if (TradesRepository.newTicketId > 0) {
            AppManager.getInstance().showNewPositionAlert()
        }
        else if (AppManager.getInstance().currentUser().isPhysical) {
            runAlertTimer()
        }
    }

    /**
     * When true, updateTradingData does nothing, but mail, alert, cash and loan reloads in the
     * second block still run.
     */
    var isLoggedOut = false

    var postparams = JSONObject()
    var AUTHORIZATION = "Authorization"
    var CONTENTTYPE = "Content-Type"
    var BEARER = "Bearer"
    var TYPE = "application/json"
    var headers = HashMap<String, String>()

    /**
     * Every trading refresh in this object comes through here, so the logout check covers all of
     * them.
     */
    private fun updateTradingData() {
        if (!isLoggedOut) {
            getFinancialStandingData()
        }
    }

    private fun getFinancialStandingData() {
        // The deal status is reset to FETCHED_NOTHING before the request is sent.
        TradesRepository.dealStatus = DealStatus.FETCHED_NOTHING
        // enqueue runs the request asynchronously, and Retrofit on Android delivers the callbacks
        // on the main thread.
        val call: Call<FinancialStandingResponse> = RetrofitClient.getApiInterface().getFinancialStanding(AppManager.getInstance().loggedInUserId)
        call.enqueue(object : Callback<FinancialStandingResponse> {
            override fun onResponse(call: Call<FinancialStandingResponse>, response: Response<FinancialStandingResponse>) {
                // Only 200 and 201 count as success; any other code, even another 2xx, goes to
                // showError.
                if (response.code() == 200 || response.code() == 201) {

                    val fsData = response.body()
                    // A null body or null data stores nothing and posts no notification, with no
                    // error shown.
                    if (fsData != null) {
                        val data: FinancialStanding? = fsData.data
                        if (data != null) {
                            // The financial standing is stored first, then positions and entry
                            // orders are requested, then GET_FS_NOTIFICATION is posted with an
                            // empty payload.
                            FSRepository.mFs = data
                            TradesRepository.getPositions()
                            TradesRepository.getEntryOrders()
                            NotificationService.getInstance().postNotification(GET_FS_NOTIFICATION, "")
                        }
                    }
                } else {
                    // For a non-success code, the error body text is passed to showError.
                    AppManager.getInstance().showError(response.errorBody()!!.string())
                }
            }

            override fun onFailure(call: Call<FinancialStandingResponse>, t: Throwable) {
                // Network and conversion failures arrive here as a Throwable.
                AppManager.getInstance().showError(t, null)
            }
        })
    }

    private fun getMails() {
        // Thin wrapper used for tokens "61" and "62".
        MailRepository.getMailLastMonth()
    }

    private fun getAlerts() {
        // Thin wrapper used by all alert tokens in the second block.
        AlertRepository.getPriceAlerts()
    }

    /**
     * A Timer cannot be rescheduled once cancelled, so a new one replaces it on each run.
     */
    var alertTimer = Timer()
    private fun runAlertTimer() {
        // When showCloseAlert is false, the earlier timer is left untouched and nothing is
        // scheduled.
        if (!AppManager.getInstance().showCloseAlert) return
        // Cancelling the pending timer merges triggers that come close together: two triggers 100
        // ms apart cancel the first task, and one alert shows about 500 ms after the first
        // trigger.
        alertTimer.cancel()
        alertTimer = Timer()
        alertTimer.schedule(object : TimerTask() {
            // TimerTask runs on the timer's own thread, so the alert is moved to the UI thread
            // through the current activity.
            override fun run() { ATraderApp.currentActivity()!!.runOnUiThread { AppManager.getInstance().showClosePositionAlert() } }
        }, 400)
    }

}
