/*
 * A deal row that serves both open positions and pending orders; amount, SL and TP choose their
 * source by whether ticketID is positive. A position's SL and TP come from the SL/TP orders in
 * TradesRepository.mSltpOrders whose posTicketID equals this ticketID, so they follow that list as
 * it changes. The open amount is posAmount minus posClosedAmount until setAmount overrides it
 * locally. symbol1 is a stored Symbol used for the name and for price formatting, while symbol
 * reads SymbolsRepository on every access.
 */
package com.lanredor.starbull.data.model

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.DealsItemType
import com.lanredor.starbull.data.global.LimitType
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.data.repository.TradesRepository
import java.util.Locale

/**
 * An open position (ticketID > 0, pos* fields) or a pending order (orderId > 0, order* fields:
 * orderType 1 Buy Limit, 2 Buy Stop, 3 Sell Limit, 4 Sell Stop, 5 SL/TP of position posTicketID).
 * Both carry their symbol id in posCurrencyId; symbol1 is that symbol (TradesRepository sets it).
 */
data class Trade(
    var ticketID: Long = 0,
    var posType: Int = 0,
    var posAmount: Double = 0.0,
    var posClosedAmount: Double = 0.0,
    var posPrice: Double = 0.0,
    var posDate: String = "",
    var posComment: String = "",
    var posCurrencyId: Int = 0,
    var currentPrice: Double = 0.0,
    var pl: Double = 0.0,
    var commission: Double = 0.0,
    var userCurrencyBidPrice: Double = 0.0,
    var orderId: Long = 0,
    var orderType: Int = 0,
    var orderAmount: Double = 0.0,
    var orderPrice: Double = 0.0,
    var orderSLPrice: Double = 0.0,
    var orderTPPrice: Double = 0.0,
    var orderComment: String = "",
    var orderDate: String = "",
    var expiryDate: String = "",
    var posTicketID: Long = 0,
    var closePrice: Double = 0.0,
    var closeAmount: Double = 0.0,
    var itemType: DealsItemType = DealsItemType.TYPE_ITEM,
    var symbol1: Symbol = Symbol()
) {
    @Transient
    var isChecked: Boolean = false

    @Transient
    var isExpanded: Boolean = false

    /** Open amount as reduced locally (e.g. while netting positions against each other). */
    @Transient
    private var openAmount: Double? = null

    /**
     * Looked up on each read; null when the repository has no entry for posCurrencyId.
     */
    val symbol: Symbol?
        get() = SymbolsRepository.getSymbolById(posCurrencyId)

    val positionType: PosType
        get() = PosType.from(posType)

    /**
     * Example: posAmount 5 and posClosedAmount 2 give 3, until setAmount stores an override that
     * wins from then on.
     */
    val posOpenAmount: Double
        get() = openAmount ?: (posAmount - posClosedAmount)

    /**
     * Positions report their open amount and orders their orderAmount; a row with ticketID 0
     * always takes orderAmount.
     */
    val amount: Double
        get() = if (ticketID > 0) posOpenAmount else orderAmount

    /**
     * Stores amount as the local open amount, which posOpenAmount, amount and remainingAmount
     * return from then on.
     */
    fun setAmount(amount: Double, doCalcReqMargin: Boolean) {
        openAmount = amount
    }

    /** SL/TP orders attached to this position. */
    val mManageOrdersList: List<Trade>
        get() = if (ticketID > 0) TradesRepository.mSltpOrders.filter { it.posTicketID == ticketID } else emptyList()

    /** Open amount not yet covered by SL/TP orders. */
    @get:JvmName("remainingAmountValue")
    val remainingAmount: String
        get() = String.format(
            Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f",
            posOpenAmount - mManageOrdersList.sumOf { it.orderAmount }
        )

    /**
     * Example: an open amount of 3 with attached SL/TP orders of 1 and 0.5 gives "1.50" at two lot
     * digits.
     */
    fun getRemainingAmount(): String = remainingAmount

    /**
     * For a position, the first attached SL/TP order with a positive SL wins, and 0.0 means there
     * is none; an order returns its own orderSLPrice.
     */
    val SL: Double
        get() = if (ticketID > 0) mManageOrdersList.firstOrNull { it.orderSLPrice > 0.0 }?.orderSLPrice ?: 0.0
        else orderSLPrice

    /**
     * Same rule as SL, using orderTPPrice.
     */
    val TP: Double
        get() = if (ticketID > 0) mManageOrdersList.firstOrNull { it.orderTPPrice > 0.0 }?.orderTPPrice ?: 0.0
        else orderTPPrice

    /**
     * Zero or negative levels show as "---"; others use symbol1's digits, so 1.1 with 5 digits
     * gives 1.10000.
     */
    val strSL: String
        get() = if (SL > 0.0) symbol1.formatPrice(SL) else "---"

    val strTP: String
        get() = if (TP > 0.0) symbol1.formatPrice(TP) else "---"

    /**
     * Reads orderType, so a position (orderType 0) also falls to the SL/TP text, just as type 5
     * does.
     */
    val stringFromLimitType: String
        get() = ATraderApp.appContext.getString(
            when (orderType) {
                LimitType.BUY_LIMIT.value -> R.string.trade_buy_limit
                LimitType.BUY_STOP.value -> R.string.trade_buy_stop
                LimitType.SELL_LIMIT.value -> R.string.trade_sell_limit
                LimitType.SELL_STOP.value -> R.string.trade_sell_stop
                else -> R.string.history_sltp
            }
        )

    /** For example "1001: EURUSD, Buy 1.00 @1.10000". */
    fun positionDetail(): String =
        "$ticketID: ${symbol1.name}, $positionType " +
                String.format(Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f", posOpenAmount) +
                " @" + symbol1.formatPrice(posPrice)
}
