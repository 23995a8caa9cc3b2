package com.lanredor.starbull.data.model

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.SymbolsRepository
import java.util.Locale

/**
 * A row of the account history: historyType 1 opened position, 2 closed position, 3 money,
 * 4 entry order, 5 SL/TP order. Dates are "yyyy-MM-dd HH:mm:ss.SSS"; the *_ fields are the
 * display texts that setSymbol fills in.
 */
class History {
    var id: Long = 0
    var openPositionId: Long = 0
    var historyType: Int = 0
    var type: String = ""
    var currencyId: Int = 0
    var dateTime: String = ""
    var openDate: String = ""
    var comment: String = ""
    var amount: Double = 0.0
    var closeAmount: Double = 0.0
    var closeProfit: Double = 0.0
    var openPrice: Double = 0.0
    var closePrice: Double = 0.0
    var orderSLPrice: Double = 0.0
    var orderTPPrice: Double = 0.0
    var commission: Double = 0.0
    var openPositionCommission: Double = 0.0
    var userCurrencyBidPrice: Double = 0.0
    var deleted: Boolean = false

    @Transient
    var currencyName: String = ""

    @Transient
    var openPrice_: String = ""

    @Transient
    var closePrice_: String = ""

    @Transient
    var orderSLPrice_: String = ""

    @Transient
    var orderTpPrice: String = ""

    @Transient
    var isExpanded: Boolean = false

    /** Commissions as plain numbers, "---" when there is none. */
    val commission_: String
        get() = formatCommission(commission)

    val openPositionCommission_: String
        get() = formatCommission(openPositionCommission)

    /**
     * Names the row's symbol and formats its prices with the symbol's decimal digits.
     */
    fun setSymbol() {
        val symbol = SymbolsRepository.getSymbolById(currencyId) ?: Symbol(id = currencyId)
        currencyName = symbol.name
        openPrice_ = symbol.formatPrice(openPrice)
        closePrice_ = symbol.formatPrice(closePrice)
        orderSLPrice_ = symbol.formatPrice(orderSLPrice)
        orderTpPrice = symbol.formatPrice(orderTPPrice)
    }

    fun setOpenDate() {
        openDate = trimDate(openDate)
    }

    fun setDateTime() {
        dateTime = trimDate(dateTime)
    }

    /**
     * Drops the milliseconds when the server's setting hides them; the text stays sortable.
     */
    private fun trimDate(date: String): String =
        if (ATraderApp.prefs.pull(Constants.SELECTED_SERVER_HideMilliSecs, true) && date.contains('.'))
            date.substringBeforeLast('.')
        else date

    private fun formatCommission(value: Double): String =
        if (value == 0.0) "---" else String.format(Locale.US, "%.2f", value)
}
