package com.lanredor.starbull.data

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.NetDeal
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.model.response.BaseResponse
import com.lanredor.starbull.data.model.response.LoginResponse
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.math.BigDecimal
import java.math.MathContext
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Session state of the logged-in login (selected server, trading account, permissions) and the
 * formatting and error helpers the screens share.
 */
class AppManager private constructor() {

    companion object {
        @JvmField
        val instance = AppManager()

        @JvmStatic
        fun getInstance(): AppManager = instance
    }

    /** Base URL of the selected broker API (Server.serverUrl). */
    var baseUrl: String = ""

    @get:JvmName("currentServerNameValue")
    var currentServerName: String = ""

    /**
     * Trading account every call works on (a User.id); empty when nobody is logged in. Its kind is
     * kept in the "isPhysical" preference for the screens that read it there.
     */
    @get:JvmName("loggedInUserIdValue")
    @set:JvmName("loggedInUserIdValue")
    var loggedInUserId: String = ""
        set(value) {
            field = value
            ATraderApp.prefs.push(Constants.IS_PHYSICAL, currentUser().isPhysical)
        }

    /** Symbol id of the account currency; "1" is the system base currency. */
    var loggedUserCurrencyId: String = "1"

    /** The symbol of the account currency (its price converts from the base currency). */
    var loggedInUserBaseCurrency: Symbol = Symbol()

    var forceChangePw: Boolean = false

    var termsAccepted: Boolean = true

    val isTermsAccepted: Boolean
        get() = termsAccepted

    var canTransferMoney: Boolean = false

    var canTransferPosition: Boolean = false

    /** Decimal places of lot amounts. */
    @get:JvmName("validLotsLocationValue")
    var validLotsLocation: Int = 2

    /** Whether the next close of a position announces itself with an alert. */
    @set:JvmName("showCloseAlertValue")
    var showCloseAlert: Boolean = false

    /** Whether the e-souk shows the cart rather than the catalogue. */
    @set:JvmName("cartViewValue")
    var cartView: Boolean = false

    val isCartView: Boolean
        get() = cartView

    /** Hours east of GMT of the device and of the server clock. */
    val gmtOffSet: Double
        get() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0

    var serverGmtOffset: Double = 0.0

    var historyPeoriodIndex: Int = 0

    private val ntBuyPositions = LinkedHashMap<Int, NetDeal>()
    private val ntSellPositions = LinkedHashMap<Int, NetDeal>()

    val buyNetDeals: List<NetDeal>
        @Synchronized get() = ntBuyPositions.values.toList()

    val sellNetDeals: List<NetDeal>
        @Synchronized get() = ntSellPositions.values.toList()

    private val mainHandler = Handler(Looper.getMainLooper())

    fun getCurrentServerName(): String = currentServerName

    fun getLoggedInUserId(): String = loggedInUserId

    fun setLoggedInUserId(userId: String) {
        loggedInUserId = userId
    }

    fun getValidLotsLocation(): Int = validLotsLocation

    fun setShowCloseAlert(show: Boolean) {
        showCloseAlert = show
    }

    fun setCartView(show: Boolean) {
        cartView = show
    }

    fun setTermsAccepted() {
        termsAccepted = true
    }

    fun isJedisRunning(): Boolean = JedisClient.isSubscribed

    fun setJedisRunning(running: Boolean) {
        JedisClient.isSubscribed = running
    }

    fun getUpdateFrequencyId(): Int = ATraderApp.prefs.pull(Constants.UPDATE_FREQUENCY_ID, 0)

    fun currentLanguage(): String = ATraderApp.prefs.pull(Constants.SELECTED_LANGUAGE, "en")

    /**
     * The account of loggedInUserId, or a blank User before the accounts are known.
     */
    fun currentUser(): User = UserRepository.accounts.findLast { it.id == loggedInUserId } ?: User()

    fun setLoginData(response: LoginResponse) {
        loggedUserCurrencyId = response.currencyId
        forceChangePw = response.forceChangePassword
        termsAccepted = response.termsAccepted
        canTransferMoney = response.canTransferMoney
        canTransferPosition = response.canTransferPosition
        validLotsLocation = response.validLotsLocation
        serverGmtOffset = response.serverGmtOffset
        loggedInUserId = response.userId
    }

    /**
     * Picks the account to work on once the accounts are known: the one chosen last time
     * ("SELECTED_ACCOUNT_ID"), else the one login named, else the first.
     */
    fun setSelectedUserId(accounts: ArrayList<User>) {
        if (accounts.isEmpty()) return
        val savedId = ATraderApp.prefs.pull(Constants.SELECTED_USER_ID, "")
        val user = accounts.findLast { it.id == savedId }
            ?: accounts.findLast { it.id == loggedInUserId }
            ?: accounts.first()
        loggedInUserId = user.id
    }

    /**
     * Registers the device's push token ("FCM_TOKEN", stored when the push service hands it
     * over) with the broker for this session.
     */
    fun fetchDeviceToken() {
        val token = ATraderApp.prefs.pull(Constants.FCM_TOKEN, "")
        if (token.isEmpty()) return
        RetrofitClient.getApiInterface().updateDeviceToken(token).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.code() != 200 && response.code() != 201) showError(response.errorBody()?.string())
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                showError(t, null)
            }
        })
    }

    /**
     * Forgets everything about the session after logout.
     */
    fun clearData() {
        loggedInUserId = ""
        loggedUserCurrencyId = "1"
        loggedInUserBaseCurrency = Symbol()
        forceChangePw = false
        termsAccepted = true
        canTransferMoney = false
        canTransferPosition = false
        showCloseAlert = false
        cartView = false
        synchronized(this) {
            ntBuyPositions.clear()
            ntSellPositions.clear()
        }
        RetrofitClient.clearSession()
    }

    /**
     * Reports a failed request from its error body (JSON with "message"): to the callback's
     * onFailure when there is one, else as a toast.
     */
    fun showError(errorBody: String?, callback: RequestCallBack? = null) {
        var message = ATraderApp.appContext.getString(R.string.request_error_msg)
        try {
            val element = JsonParser.parseString(errorBody ?: "").asJsonObject.get("message")
            if (element != null && !element.isJsonNull) message = element.asString
        } catch (e: Exception) {
            // Not a JSON body: the generic text stays.
        }
        if (callback != null) callback.onFailure(Throwable(message)) else toast(message)
    }

    fun showError(t: Throwable, callback: RequestCallBack?) {
        if (callback != null) {
            callback.onFailure(t)
            return
        }
        var message = t.message ?: ATraderApp.appContext.getString(R.string.request_error_msg)
        if (message.contains("failed to connect to", true)) {
            message = ATraderApp.appContext.getString(R.string.failed_connect_server)
        } else if (message.contains("unexpected end of stream", true)) {
            message = ATraderApp.appContext.getString(R.string.bad_connection)
        }
        toast(message)
    }

    private fun toast(message: String) {
        mainHandler.post { Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Shows the position announced by the last new-position message, once.
     */
    fun showNewPositionAlert() {
        val ticketId = TradesRepository.newTicketId
        TradesRepository.newTicketId = 0
        val activity = ATraderApp.currentActivity() ?: return
        var message = activity.getString(R.string.new_position_notification, ticketId.toString())
        TradesRepository.getPositionById(ticketId)?.let { message += "\n" + it.positionDetail() }
        showAlert(activity, message)
    }

    /**
     * Shows the position named by the last close message, with its close price and amount. The
     * alert is armed per close request (showCloseAlert), so it is disarmed here.
     */
    fun showClosePositionAlert() {
        showCloseAlert = false
        val activity = ATraderApp.currentActivity() ?: return
        val closed = TradesRepository.closedPosition
        val message = activity.getString(
            R.string.close_position_notification, TradesRepository.closeTicketId.toString()
        ) + "\n" + closed.symbol1.name + ", " + closed.positionType + " " +
                formatAmount(closed.closeAmount) + " @" + formatPrice(closed.closePrice, closed.symbol1)
        showAlert(activity, message)
    }

    private fun showAlert(activity: Activity, message: String) {
        AlertDialog.Builder(activity)
            .setTitle(currentServerName)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    fun getNtBuyPositions(): Map<Int, NetDeal> = ntBuyPositions

    fun getNtSellPositions(): Map<Int, NetDeal> = ntSellPositions

    fun getPositionByTicketId(ticketId: Long): Trade? = TradesRepository.getPositionById(ticketId)

    /**
     * Rebuilds the net deals (one per symbol and side) from the open positions at the current
     * prices. Existing NetDeal objects are kept and refilled, so their list state survives.
     */
    @Synchronized
    fun initNetDeals() {
        val positions = ArrayList(TradesRepository.mPositions)
        fillNetDeals(ntBuyPositions, positions.filter { it.posType == PosType.BUY.value }, PosType.BUY)
        fillNetDeals(ntSellPositions, positions.filter { it.posType == PosType.SELL.value }, PosType.SELL)
        for ((symbolId, deal) in ntBuyPositions) {
            val opposite = ntSellPositions[symbolId]
            deal.netHedged = if (opposite == null) BigDecimal.ZERO else deal.amount.min(opposite.amount)
        }
        for ((symbolId, deal) in ntSellPositions) {
            val opposite = ntBuyPositions[symbolId]
            deal.netHedged = if (opposite == null) BigDecimal.ZERO else deal.amount.min(opposite.amount)
        }
    }

    private fun fillNetDeals(deals: LinkedHashMap<Int, NetDeal>, positions: List<Trade>, type: PosType) {
        val bySymbol = positions.groupBy { it.posCurrencyId }
        deals.keys.retainAll(bySymbol.keys)
        for ((symbolId, trades) in bySymbol) {
            val deal = deals.getOrPut(symbolId) { NetDeal().apply { setType(type, false) } }
            deal.clearData()
            deal.symbolId = symbolId
            val symbol = deal.symbol ?: Symbol()
            deal.symbolName = symbol.name
            deal.symbolPipLocation = symbol.decimalDigits
            deal.sourcePositions.addAll(trades)

            var amount = BigDecimal.ZERO
            var cost = BigDecimal.ZERO
            var rate = BigDecimal.ZERO
            var profit = BigDecimal.ZERO
            var commission = BigDecimal.ZERO
            for (trade in trades) {
                val open = BigDecimal.valueOf(trade.posOpenAmount)
                amount = amount.add(open)
                cost = cost.add(open.multiply(BigDecimal.valueOf(trade.posPrice)))
                rate = rate.add(open.multiply(BigDecimal.valueOf(trade.userCurrencyBidPrice)))
                profit = profit.add(BigDecimal.valueOf(trade.pl))
                commission = commission.add(BigDecimal.valueOf(trade.commission))
            }
            deal.setAmount(amount, false)
            if (amount.signum() != 0) {
                deal.setAverageOpenPrice(cost.divide(amount, MathContext.DECIMAL64), false)
                deal.userCurrencyAvgBid = rate.divide(amount, MathContext.DECIMAL64)
            }
            deal.profitLoss = profit
            deal.commission = commission
            deal.currenPrice = BigDecimal.valueOf(
                if (type == PosType.BUY) symbol.bidWithSpread else symbol.askWithSpread
            )
        }
    }

    /**
     * An amount given in units of symbol, in the base currency (at the symbol's bid).
     */
    fun convertToSpecificBaseCurrency(amount: BigDecimal, symbol: Symbol): BigDecimal =
        amount.multiply(BigDecimal.valueOf(symbol.bidWithSpread))

    /**
     * A base-currency amount in the account currency, given that currency's bid price; accounts
     * in the base currency need no conversion.
     */
    private fun toUserCurrency(value: Double, userCurrencyBidPrice: Double?): Double =
        if (loggedUserCurrencyId != "1" && userCurrencyBidPrice != null && userCurrencyBidPrice > 0.0)
            value / userCurrencyBidPrice
        else value

    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)

    fun formatMoney(value: Double): String = money(value)

    fun formatMoney(value: Double, userCurrencyBidPrice: Double?): String =
        money(toUserCurrency(value, userCurrencyBidPrice))

    fun formatMoneyWithSign(value: Double, userCurrencyBidPrice: Double?): String {
        val converted = toUserCurrency(value, userCurrencyBidPrice)
        return (if (converted > 0.0) "+" else "") + money(converted)
    }

    fun formatMoneyNoConvert(value: Double): String = money(value)

    fun formatHistoryMoney(value: BigDecimal, userCurrencyBidPrice: Double?): String =
        formatMoney(value.toDouble(), userCurrencyBidPrice)

    fun formatSummaryMoney(value: Double): String = money(value)

    fun formatSummaryValue(value: Double): String = money(value)

    fun formatAmount(value: Double): String = String.format(Locale.US, "%.${validLotsLocation}f", value)

    /**
     * With a symbol, to its decimal digits; without one, as a plain number (up to 5 decimals)
     * that an input field can take back.
     */
    fun formatPrice(value: Double, symbol: Symbol? = null): String =
        symbol?.formatPrice(value) ?: DecimalFormat("0.#####", DecimalFormatSymbols(Locale.US)).format(value)

    /**
     * zoneType 1: date is in server time and is shown in device time; any other value shows it
     * as it is. formatType 1 date only, 2 time only, otherwise both.
     */
    fun formatSystemDateTime(date: Date?, zoneType: Int, formatType: Int, hideMillis: Boolean): String {
        if (date == null) return ""
        val shift = if (zoneType == 1) ((gmtOffSet - serverGmtOffset) * 3600000).toLong() else 0L
        val time = if (hideMillis) "HH:mm:ss" else "HH:mm:ss.SSS"
        val pattern = when (formatType) {
            1 -> "yyyy-MM-dd"
            2 -> time
            else -> "yyyy-MM-dd $time"
        }
        return SimpleDateFormat(pattern, Locale.ENGLISH).format(Date(date.time + shift))
    }
}
