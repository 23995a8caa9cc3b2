package com.lanredor.starbull.data.model

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.ChangeStatus
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.CurrencyPolicyRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.pow

/**
 * A tradable instrument (currencyTypeId 1) or a group (2). bid/ask are the raw feed prices;
 * the prices with the policy's spread applied (askWithSpread/bidWithSpread) are the ones shown
 * and traded (askShown/bidShown). serverTime is the server's quote time, time its display form.
 */
data class Symbol(
    var id: Int = 0,
    var name: String = "",
    var used: Boolean = false,
    var currencyTypeId: Int = 0,
    var parentId: Int = 0,
    var referenceCurrencyId: Int = 0,
    var decimalDigits: Int = 0,
    var contractSize: Double = 0.0,
    var amountUnitId: Int = 0,
    var directCalculation: Boolean = false,
    var refDirectCalculation: Boolean = false,
    var spreadFromBid: Boolean = false,
    var description: String = "",
    var expiryDate: String = "",
    var time: String = "",
    var serverTime: String = "",
    var ask: Double = 0.0,
    var bid: Double = 0.0,
    var askWithSpread: Double = 0.0,
    @get:JvmName("bidWithSpreadValue")
    var bidWithSpread: Double = 0.0,
    var askShown: Double = 0.0,
    var bidShown: Double = 0.0,
    var high: Double = 0.0,
    var low: Double = 0.0,
    var open: Double = 0.0,
    var close: Double = 0.0,
    var lastPrice: Double = 0.0,
    var netChg: Double = 0.0,
    var percentChg: Double = 0.0,
    var askChangeStatus: ChangeStatus = ChangeStatus.NO_CHANGE,
    var bidChangeStatus: ChangeStatus = ChangeStatus.NO_CHANGE,
    var buyOnly: Boolean = false,
    var sellOnly: Boolean = false,
    var closed: Boolean = false,
    var isChecked: Boolean = false,
    var autoCancelEntryOrders: Boolean = false,
    var autoCancelSltpOrders: Boolean = false,
    var closeCancelAllOnExpiry: Boolean = false,
    var openDay: Int = 0,
    var openTime: String = "",
    var closeDay: Int = 0,
    var closeTime: String = "",
    var dailyCloseTimeFrom1: String = "",
    var dailyCloseTimeTo1: String = "",
    var dailyCloseTimeFrom2: String = "",
    var dailyCloseTimeTo2: String = "",
    var dailyCloseTimeFrom3: String = "",
    var dailyCloseTimeTo3: String = ""
) {
    @Transient
    private var policy: CurrencyPolicy? = null

    /**
     * The policy CurrencyPolicyRepository handed this symbol, else the one it holds for this id.
     */
    @get:JvmName("currencyPolicyValue")
    var currencyPolicy: CurrencyPolicy?
        get() = policy ?: CurrencyPolicyRepository.getCurrencyPolicyById(id)
        set(value) {
            policy = value
        }

    /** Same flag as isChecked (the quotes list selection). */
    @set:JvmName("setCheckedFlag")
    var checked: Boolean
        get() = isChecked
        set(value) {
            isChecked = value
        }

    /** The symbol whose price converts this one to the base currency. */
    val refSymbol: Symbol?
        get() = SymbolsRepository.getSymbolById(referenceCurrencyId)

    fun getCurrencyPolicy(): CurrencyPolicy? = currencyPolicy

    fun getBidWithSpread(): Double = bidWithSpread

    /**
     * Applies the policy spread to the raw bid/ask. A fixed spread (type 1, in points) is built
     * up from the bid when spreadFromBid is set, otherwise around the mid price; with a source
     * spread (type 2) or no policy the raw prices are used.
     */
    fun refreshBidAskValues() {
        val p = currencyPolicy
        if (p != null && p.spreadTypeId == 1) {
            val spreadValue = p.spread / 10.0.pow(decimalDigits)
            if (spreadFromBid) {
                bidWithSpread = bid
                askWithSpread = bid + spreadValue
            } else {
                val mid = (bid + ask) / 2
                bidWithSpread = mid - spreadValue / 2
                askWithSpread = mid + spreadValue / 2
            }
        } else {
            bidWithSpread = bid
            askWithSpread = ask
        }
        bidWithSpread = round(bidWithSpread)
        askWithSpread = round(askWithSpread)
        bidShown = bidWithSpread
        askShown = askWithSpread
    }

    /**
     * Sets the display time from serverTime ("yyyy-MM-dd HH:mm:ss[.SSS]"), in device time.
     */
    fun formatTime() {
        if (serverTime.isEmpty()) return
        val pattern = if (serverTime.contains('.')) "yyyy-MM-dd HH:mm:ss.SSS" else "yyyy-MM-dd HH:mm:ss"
        try {
            val date = SimpleDateFormat(pattern, Locale.ENGLISH).parse(serverTime)
            time = AppManager.getInstance().formatSystemDateTime(
                date, 1, 2, ATraderApp.prefs.pull(Constants.SELECTED_SERVER_HideMilliSecs, true)
            )
        } catch (e: ParseException) {
            time = serverTime
        }
    }

    /**
     * Change of the current bid against the previous close, in price and in percent.
     */
    fun setNetChange() {
        if (close <= 0.0) {
            netChg = 0.0
            percentChg = 0.0
            return
        }
        netChg = round(bidWithSpread - close)
        percentChg = netChg / close * 100
    }

    fun changeStatusFromInt(value: Int): ChangeStatus =
        ChangeStatus.values().firstOrNull { it.value == value } ?: ChangeStatus.NO_CHANGE

    fun formatPrice(price: Double): String = String.format(Locale.US, "%.${decimalDigits}f", price)

    fun getTextColor(status: ChangeStatus): Int = ATraderApp.appContext.getColor(
        when (status) {
            ChangeStatus.UP -> R.color.price_up
            ChangeStatus.DOWN -> R.color.price_down
            ChangeStatus.NO_CHANGE -> R.color.price_unchanged
        }
    )

    fun getButtonColor(status: ChangeStatus): Int = ATraderApp.appContext.getColor(
        when (status) {
            ChangeStatus.UP -> R.color.button_up
            ChangeStatus.DOWN -> R.color.button_down
            ChangeStatus.NO_CHANGE -> R.color.button_unchanged
        }
    )

    private fun round(value: Double): Double =
        BigDecimal(value).setScale(decimalDigits, RoundingMode.HALF_UP).toDouble()
}
