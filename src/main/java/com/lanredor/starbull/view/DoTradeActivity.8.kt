package com.lanredor.starbull.view

import android.view.View
import android.widget.RadioGroup
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.global.LimitType
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import java.util.Locale
import java.util.Observer
import kotlin.math.pow

/**
 * Screen for opening market deals, placing and changing pending orders, closing positions
 * (directly or by hedge) and changing SL/TP. All button clicks are routed through onClick.
 */
class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private lateinit var binding: ActivityDoTradeBinding

    private lateinit var mSymbol: Symbol
    private var mSymbolId: Int = 0
    private var mTicketId: Long = 0
    /**
     * Held as text. An empty value or "N/A" (any case) means there is no hedge ticket. It is only
     * converted with toLong after that check.
     */
    private var mHedgeTicketID: String = "0"
    private var mHedgeAmount: Double = 0.0
    private var currencyPolicy: CurrencyPolicy? = null
    private var mBuySellType: Int = 0
    private var mAtPrice: Double = 0.0
    private var mAmount: Double = 0.0
    private var clickedBtn: View? = null

    private var amount: Double = 0.0
    private var sl: Double? = null
    private var tp: Double? = null
    private var lastPrice = 0.0
    private var position: Trade? = null
    private var isManagedOrder = false

    /**
     * Chooses which bounds the amount, SL and TP tooltips show. It does not choose which request
     * is sent; that depends on the button that was tapped.
     */
    private var mActionType: ActionType = ActionType.NEW_TRADE

    /**
     * One handler for every button. Request buttons read the form fields, check them, build a form
     * and send it. Question-mark buttons only show a tooltip with the accepted range.
     */
    override fun onClick(v: View?) {

        // Buttons that send a request are disabled as soon as they are tapped, so a second tap
        // cannot send a duplicate while the first is in flight. The branches below enable the
        // button again when they stop early or when the request returns.
        var needDisabled = false
        needDisabled = needDisabled or (v != null && (v.id == R.id.bBuy))
        needDisabled = needDisabled or (v != null && (v.id == R.id.bSell))
        needDisabled = needDisabled or (v != null && (v.id == R.id.bPlace))
        needDisabled = needDisabled or (v != null && (v.id == R.id.bClose))
        needDisabled = needDisabled or (v != null && (v.id == R.id.bCloseByHedge))
        needDisabled = needDisabled or (v != null && (v.id == R.id.bModifyMarket))
        needDisabled = needDisabled or (v != null && (v.id == R.id.bModifyPending))
        if (needDisabled) {
            v!!.isEnabled = false

            clickedBtn = v
        }

        val sAmount = binding.etAmount.text.toString()
        val sComment = binding.etComment.text.toString()
        val sAtPrice = binding.etAtPrice.text.toString()
        var sAtSL = if (binding.etSl.text.toString().trim().isNotEmpty()) binding.etSl.text.toString() else "0.0"
        var sAtTP = if (binding.etTp.text.toString().trim().isNotEmpty()) binding.etTp.text.toString() else "0.0"
        val iAmountValidType: Int = getLimitType()
        var sAmountValidation: String? = ""

        // This check runs before the dispatch, so every click stops here while the amount is
        // empty. That includes the question icons and the expiry controls.
        if(sAmount.equals("",true))
        {
            v?.isEnabled = true
            val strMsg = getString(R.string.do_trade_amount)
            showErrorDialog(strMsg)
            return
        }

        when (v?.id) {
            R.id.bBuy, R.id.bSell -> {
                // Do Market Deals
                if (currencyPolicy == null) {
                    showAlertNoPolicy()
                    return
                }

                amount = sAmount.toDouble()
                // Reset so that a button id not matched below leaves the price at zero rather than
                // a value from an earlier click.
                lastPrice = 0.0
                val buySellType: Int
                // A buy is priced at the shown ask and a sell at the shown bid. The type is sent
                // as 1 for buy and 2 for sell.
                when(v.id){
                    R.id.bBuy -> {
                        lastPrice = mSymbol.askShown
                        buySellType = 1
                    }
                    R.id.bSell -> {
                        lastPrice = mSymbol.bidShown
                        buySellType = 2
                    }
                    else -> buySellType = 0
                }

                val serverTime = mSymbol.serverTime
                // Market deals carry no requested price, so this goes as an empty string.
                val atPrice = ""
                val usrInputAmount = sAmount.toDouble()
                val usrComment = sComment
                val symbolId = mSymbolId
                val usrId = AppManager.getInstance().loggedInUserId.toInt()

                val marketForm = DataModel.MarketForm(lastPrice, serverTime, atPrice, usrInputAmount, usrComment,
                        symbolId, buySellType, usrId)

                // Physical users see a confirmation dialog before the deal is sent. All other
                // users go straight to newMarket.
                if (AppManager.getInstance().currentUser().isPhysical) {
                    showTradeConfirmAlert(marketForm, mSymbol, v)
                } else {
                    newMarket(marketForm, v)
                }


            }
            R.id.bPlace -> {
                // Place pending orders
                if (sAtPrice == "" || sAtPrice.toDouble() == 0.0) {
                    v.isEnabled = true
                    val strMsg = getString(R.string.do_trade_price)
                    showErrorDialog(strMsg)
                    return
                }

                var atPrice = 0.0
                var orderLimitType = iAmountValidType
                try {
                    amount = sAmount.toDouble()
                    atPrice = sAtPrice.toDouble()
                    mSymbol.askWithSpread

                    // A zero SL or TP is cleared so that sl/tp are not assigned from it. The entry
                    // form then gets whatever sl/tp already hold, which is null unless set
                    // earlier.
                    if (sAtSL !="" && sAtSL.toDouble() == 0.0) sAtSL = ""
                    if (sAtTP !="" && sAtTP.toDouble() == 0.0) sAtTP = ""

                    if (sAtSL != "") sl = sAtSL.toDouble()
                    if (sAtTP != "") tp = sAtTP.toDouble()


                    // The limit type is read again here. If any parse above throws, orderLimitType
                    // keeps the value read at the top of the handler.
                    orderLimitType = this.getLimitType()
                } catch (e: kotlin.NumberFormatException) {
                    e.printStackTrace()
                }

                showProgressHUD()

                val entryOrderForm: DataModel.EntryOrderForm
                // Expiry is passed only when the user entered one. Otherwise the form's own
                // default applies.
                if (binding.etExpiry.text.isEmpty()) {
                    entryOrderForm = DataModel.EntryOrderForm(price = atPrice, sl = sl, tp = tp, amount = sAmount.toDouble(), comment = sComment,
                            symbolId = mSymbolId, limitType = orderLimitType, userId = AppManager.getInstance().loggedInUserId.toInt())

                } else {
                    entryOrderForm = DataModel.EntryOrderForm(price = atPrice, sl = sl, tp = tp, amount = sAmount.toDouble(), comment = sComment,
                            symbolId = mSymbolId, limitType = orderLimitType, userId = AppManager.getInstance().loggedInUserId.toInt(), expiry = binding.etExpiry.text.toString())
                }


                TradesRepository.newEntry(entryForm = entryOrderForm, callback = object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        hideProgressHUD()
                        v.isEnabled = true
                        // The same convention is used by every request below: a non-empty message
                        // is shown to the user and the screen stays open, while an empty message
                        // means success and the screen closes.
                        if (message.isNotEmpty()) {
                            showResponseAlert(message)
                        } else {
                            finish()
                        }
                    }

                    override fun onFailure(t: Throwable) {
                        hideProgressHUD()
                        v.isEnabled = true
                        AppManager.getInstance().showError(t, null)
                    }
                })
            }
            R.id.bClose -> {
                // Close Market Order
                amount = sAmount.toDouble()
                // Fetched again on each tap so the close uses the position as the repository holds
                // it now.
                position = TradesRepository.getPositionById(mTicketId)

                // An id of zero means no symbol is loaded, so the position's own symbol is used
                // instead. This requires the position to exist.
                if (mSymbol.id == 0) {
                    mSymbol = position!!.symbol1
                }

                lastPrice = 0.0
                // A position is closed on the opposite side: a buy (posType 1) at the bid and a
                // sell (2) at the ask. Any other type leaves the price at 0.0.
                when(position?.posType){
                    1 -> lastPrice = mSymbol.bidShown
                    2 -> lastPrice = mSymbol.askShown
                    else -> {}
                }

                val volume = amount
                val price = lastPrice
                val comment = sComment
                val time = mSymbol.serverTime
                val ticketId = mTicketId

                val form = arrayListOf(
                    DataModel.CloseMarketForm(volume, price, comment, time, ticketId)
                )

                showProgressHUD()
                // Set before the request is sent, so the flag is already in place when the close
                // result comes back.
                AppManager.getInstance().showCloseAlert = true
                TradesRepository.closeMarket(closeForm = form, callback = object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        hideProgressHUD()
                        v.isEnabled = true
                        if (message.isNotEmpty()) {
                            showResponseAlert(message)
                        } else {
                            finish()
                        }
                    }

                    override fun onFailure(t: Throwable) {
                        hideProgressHUD()
                        v.isEnabled = true
                        AppManager.getInstance().showError(t, null)
                    }
                })
            }
            R.id.bCloseByHedge -> {
                // Close By Hedge


                try {
                    mAmount = sAmount.toDouble()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }

                // The close amount is capped at the hedge position's amount. For example, if 5.0
                // is entered and the hedge amount is 3.0, then 3.0 is sent. If parsing fails, the
                // previous mAmount is used.
                amount = if (mAmount > mHedgeAmount) mHedgeAmount else mAmount

                // Guards the toLong below: without a real hedge ticket, no request is sent and an
                // error is shown.
                if (!mHedgeTicketID.equals("", ignoreCase = true) && !mHedgeTicketID.equals("N/A", ignoreCase = true)) {

                    showProgressHUD()

                    val splitPosition = DataModel.CloseByHedgeForm(amount, sComment, "", mTicketId, mHedgeTicketID.toLong())

                    TradesRepository.closeByHedge( splitPositionForm = arrayListOf(splitPosition) , callback = object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            hideProgressHUD()
                            v.isEnabled = true
                            if (message.isNotEmpty()) {
                                showResponseAlert(message)
                            } else {
                                finish()
                            }
                        }

                        override fun onFailure(t: Throwable) {
                            hideProgressHUD()
                            v.isEnabled = true
                            AppManager.getInstance().showError(t, null)
                        }
                    })

                } else {

                    v.isEnabled = true
                    val strMsg = getString(R.string.trade_error_hedge)
                    showErrorDialog(strMsg)
                }

            }
            R.id.bModifyMarket -> {
                // Modify positions' SLTP

                if ((sAtSL != "" && sAtSL!= ".")&& sAtSL.toDouble() == 0.0) sAtSL = ""
                if ((sAtTP != "" && sAtTP!= ".") && sAtTP.toDouble() == 0.0) sAtTP = ""

                if (sAtSL == "" && sAtTP == "") {
                    val strMsg = getString(R.string.do_trade_SLTP)
                    showErrorDialog(strMsg)
                    v.isEnabled = true
                    return
                }

                position = TradesRepository.getPositionById(mTicketId)


                try {
                    amount = sAmount.toDouble()
                    // Unlike a new pending order, an unset side is sent here as 0.0 rather than
                    // null.
                    sl = if(sAtSL != "") sAtSL.toDouble() else 0.0
                    tp = if(sAtTP != "") sAtTP.toDouble() else 0.0


                } catch (e: kotlin.NumberFormatException) {
                    e.printStackTrace()
                }

                showProgressHUD()

                val sltpOrderForm = if (binding.etExpiry.text.isEmpty()) {
                    DataModel.SltpOrderForm(sl, tp, sComment, "", mTicketId, amount)
                } else {
                    DataModel.SltpOrderForm(sl, tp, sComment, "", mTicketId, amount, binding.etExpiry.text.toString())
                }

                TradesRepository.createSltp(arrayListOf(sltpOrderForm), object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        hideProgressHUD()
                        v.isEnabled = true
                        if (message.isNotEmpty()) {
                            showResponseAlert(message)
                        } else {
                            finish()
                        }
                    }

                    override fun onFailure(t: Throwable) {
                        hideProgressHUD()
                        v.isEnabled = true
                        AppManager.getInstance().showError(t, null)
                    }
                })
            }
            R.id.bModifyPending -> {
                // Modify pending orders
                if (!isManagedOrder) {
                    if (sAtPrice == "") {
                        v.isEnabled = true
                        val strMsg = getString(R.string.do_trade_price)
                        showErrorDialog(strMsg)
                        return
                    }
                    var atPrice = 0.0
                    try {
                        atPrice = sAtPrice.toDouble()
                        amount = sAmount.toDouble()

                        // Zero means unset. After this, an unset SL or TP is sent as 0.0.
                        if (sAtSL !="" && sAtSL.toDouble() == 0.0) sAtSL = ""
                        if (sAtTP !="" && sAtTP.toDouble() == 0.0) sAtTP = ""

                        sl = if(sAtSL != "") sAtSL.toDouble() else 0.0
                        tp = if(sAtTP != "") sAtTP.toDouble() else 0.0


                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }

                    showProgressHUD()
                    val entryOrderForm: DataModel.UpdateEntryForm
                    if (binding.etExpiry.text.isEmpty()) {
                        entryOrderForm = DataModel.UpdateEntryForm(
                            sl = sl,
                            tp = tp,
                            price = atPrice,
                            amount = amount,
                            comment = sComment
                        )
                    } else {
                        entryOrderForm = DataModel.UpdateEntryForm(
                            sl = sl,
                            tp = tp,
                            price = atPrice,
                            amount = amount,
                            comment = sComment,
                            expiry = binding.etExpiry.text.toString()
                        )
                    }


                    TradesRepository.updateEntry(mTicketId.toString(), entryOrderForm, object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            hideProgressHUD()
                            v.isEnabled = true
                            if (message.isNotEmpty()) {
                                showResponseAlert(message)
                            } else {
                                finish()
                            }
                        }

                        override fun onFailure(t: Throwable) {
                            hideProgressHUD()
                            v.isEnabled = true
                            AppManager.getInstance().showError(t, null)
                        }
                    })
                } else {
                    try {

                        if (sAtSL != "" && sAtSL.toDouble() == 0.0) sAtSL = ""
                        if (sAtTP != "" && sAtTP.toDouble() == 0.0) sAtTP = ""

                        // At least one of SL or TP must be non-zero before the update is sent.
                        if (sAtSL == "" && sAtTP == "") {
                            val strMsg = getString(R.string.do_trade_SLTP)
                            showErrorDialog(strMsg)
                            v.isEnabled = true
                            return
                        }

                        amount = sAmount.toDouble()
                        sl = if(sAtSL != "") sAtSL.toDouble() else 0.0
                        tp = if(sAtTP != "") sAtTP.toDouble() else 0.0


                    } catch (e: kotlin.NumberFormatException) {
                        e.printStackTrace()
                    }

                    showProgressHUD()

                    val updateSLtpForm = if (binding.etExpiry.text.isEmpty()) {
                        // For a managed order, the SL value is passed in the form's price
                        // parameter, and the TP goes in tp.
                        DataModel.UpdateSltpForm(
                            price = sl,
                            tp = tp,
                            comment = sComment,
                            amount = amount,
                            ticketId = mTicketId
                        )
                    } else {
                        DataModel.UpdateSltpForm(
                            price = sl,
                            tp = tp,
                            comment = sComment,
                            amount = amount,
                            ticketId = mTicketId,
                            expiry = binding.etExpiry.text.toString()
                        )
                    }

                    TradesRepository.updateSltp(sltpForm = updateSLtpForm, callback = object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            hideProgressHUD()
                            v.isEnabled = true
                            if (message.isNotEmpty()) {
                                showResponseAlert(message)
                            } else {
                                finish()
                            }
                        }

                        override fun onFailure(t: Throwable) {
                            hideProgressHUD()
                            v.isEnabled = true
                            AppManager.getInstance().showError(t, null)
                        }
                    })
                }
            }
            R.id.bAmountQuestion -> {
                // Amount Question Icon
                if (currencyPolicy == null) {
                    showAlertNoPolicy()
                    return
                }

                when(mActionType) {
                    ActionType.CLOSE_POSITION -> {
                        val positionById = TradesRepository.getPositionById(mTicketId)
                        // The lot precision comes from validLotsLocation. For example, with 2
                        // decimals, a minimum of 0.01 and a position amount of 1.5, the tooltip
                        // reads "0.01 < Value < 1.50". The upper bound is the position's full
                        // amount.
                        sAmountValidation = String.format(
                                Locale.US,
                                "%." + AppManager.getInstance().validLotsLocation + "f < Value < %." + AppManager.getInstance().validLotsLocation + "f",
                                currencyPolicy!!.minimumAmountPerDeal,
                                positionById!!.posAmount
                        )
                    }
                    ActionType.MANAGE_POSITION->{
                        val positionById = TradesRepository.getPositionById(mTicketId)
                        // Here the upper bound is the position's remaining amount, printed with %s
                        // and so without lot rounding.
                        sAmountValidation = String.format(
                                Locale.US,
                                "%." + AppManager.getInstance().validLotsLocation + "f < Value < %s",
                                currencyPolicy!!.minimumAmountPerDeal,
                                positionById!!.remainingAmount
                        )
                    }
                    ActionType.CLOSE_BY_HEDGE -> {
                        val positionById = TradesRepository.getPositionById(mTicketId)

                        if (mHedgeTicketID.isNotEmpty() && !mHedgeTicketID.equals("N/A", ignoreCase = true)) {
                            if (mHedgeTicketID.isNotEmpty() && !mHedgeTicketID.equals("N/A", ignoreCase = true)) {
                                val position2 = TradesRepository.getPositionById(mHedgeTicketID.toLong())
                                // When closing by hedge, no more can be closed than the smaller of
                                // the two positions. For example, amounts of 2.0 and 0.5 give an
                                // upper bound of 0.50.
                                sAmountValidation = String.format(
                                        Locale.US,
                                        "%." + AppManager.getInstance().validLotsLocation + "f < Value < %." + AppManager.getInstance().validLotsLocation + "f",
                                        currencyPolicy!!.minimumAmountPerDeal,
                                        Math.min(positionById!!.posAmount, position2!!.posAmount)
                                )
                            }
                        } else {
                            // Without a hedge ticket, only the lower bound is known.
                            sAmountValidation = String.format(
                                    Locale.US,
                                    "%." + AppManager.getInstance().validLotsLocation + "f < Value < N/A",
                                    currencyPolicy!!.minimumAmountPerDeal
                            )
                        }
                    }
                    ActionType.NEW_TRADE, ActionType.UPDATE_ENTRY -> {
                        sAmountValidation = String.format(
                                Locale.US,
                                "%." + AppManager.getInstance().validLotsLocation + "f < Value < %." + AppManager.getInstance().validLotsLocation + "f",
                                currencyPolicy!!.minimumAmountPerDeal,
                                currencyPolicy!!.maximumAmountPerDeal
                        )
                    }
                    else -> {
                        // A pending order attached to a position is limited by the position's remaining amount
                        val order = TradesRepository.getPendingOrderById(mTicketId)
                        // Covers the action types not listed above. The order's linked position
                        // limits the amount when it exists; otherwise the policy's per-deal
                        // maximum applies.
                        val positionById = TradesRepository.getPositionById(order!!.posTicketID)

                        if (positionById != null) {
                            sAmountValidation = String.format(
                                    Locale.US,
                                    "%." + AppManager.getInstance().validLotsLocation + "f < Value < %s",
                                    currencyPolicy!!.minimumAmountPerDeal,
                                    positionById.remainingAmount
                            )
                        } else {
                            sAmountValidation = String.format(
                                    Locale.US,
                                    "%." + AppManager.getInstance().validLotsLocation + "f < Value < %." + AppManager.getInstance().validLotsLocation + "f",
                                    currencyPolicy!!.minimumAmountPerDeal,
                                    currencyPolicy!!.maximumAmountPerDeal
                            )
                        }
                    }
                }
                showToolTip(v, sAmountValidation)
            }
            R.id.bPriceQuestion -> {
                // Price Question Icon
                if (currencyPolicy == null) {
                    showAlertNoPolicy()
                    return
                }

                val ltdOffsetType = currencyPolicy!!.limitOffsetTypeId
                val stopOffsetType = currencyPolicy!!.stopOffsetTypeId
                var sAtPriceValidation: String? = null
                // Offsets are in points and are turned into price by dividing by 10^decimalDigits.
                // For example, limitOffset 20 with 5 digits is 0.0002, so an ask of 1.10000 gives
                // "Value < 1.09980". A buy limit must be below the ask, a buy stop above the ask,
                // a sell limit above the bid and a sell stop below the bid.
                if (iAmountValidType == LimitType.BUY_LIMIT.value) {
                    val value = mSymbol.askWithSpread - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                    sAtPriceValidation = "Value < " + mSymbol.formatPrice(value)

                    // With offset type 2, the bound is measured from the symbol's low or high
                    // instead of the current ask or bid, and it replaces the value computed just
                    // above.
                    if (ltdOffsetType == 2) {
                        val value2 = mSymbol.low - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                        sAtPriceValidation = "Value < " + mSymbol.formatPrice(value2)
                    }
                } else if (iAmountValidType == LimitType.BUY_STOP.value) {
                    val value = mSymbol.askWithSpread + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                    sAtPriceValidation = "Value > " + mSymbol.formatPrice(value)

                    if (stopOffsetType == 2) {
                        val value2 = mSymbol.high + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                        sAtPriceValidation = "Value > " + mSymbol.formatPrice(value2)
                    }
                } else if (iAmountValidType == LimitType.SELL_LIMIT.value) {
                    val value = mSymbol.bidWithSpread + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                    sAtPriceValidation = "Value > " + mSymbol.formatPrice(value)

                    if (ltdOffsetType == 2) {
                        val value2 = mSymbol.high + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                        sAtPriceValidation = "Value > " + mSymbol.formatPrice(value2)
                    }
                } else if (iAmountValidType == LimitType.SELL_STOP.value) {
                    val value = mSymbol.bidWithSpread - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                    sAtPriceValidation = "Value < " + mSymbol.formatPrice(value)

                    if (stopOffsetType == 2) {
                        val value2 = mSymbol.low - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                        sAtPriceValidation = "Value < " + mSymbol.formatPrice(value2)
                    }
                }

                showToolTip(v, sAtPriceValidation)
            }
            R.id.bSLQuestion -> {
                // SL Question Icon
                if (currencyPolicy == null) {
                    showAlertNoPolicy()
                    return
                }

                val stopOffsetType = currencyPolicy!!.stopOffsetTypeId
                var rangeVal: String? = null
                when(mActionType) {
                    ActionType.MANAGE_POSITION, ActionType.UPDATE_SLTP -> {
                        // For type 2 the SL must lie above the ask plus the stop offset. For type
                        // 1 it must lie below the bid minus the offset. Any other type leaves the
                        // tooltip empty.
                        when(mBuySellType) {
                            2 -> {
                                val min = mSymbol.askWithSpread + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                                rangeVal = "Value > " + mSymbol.formatPrice(min)

                                if (stopOffsetType == 2) {
                                    val min2 = mSymbol.high + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                                    rangeVal = "Value > " + mSymbol.formatPrice(min2)
                                }
                            }
                            1 -> {
                                val min = mSymbol.bidWithSpread - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                                rangeVal = "Value < " + mSymbol.formatPrice(min)

                                if (stopOffsetType == 2) {
                                    val min2 = mSymbol.low - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                                    rangeVal = "Value < " + mSymbol.formatPrice(min2)
                                }
                            }
                        }
                    }
                    ActionType.NEW_TRADE, ActionType.UPDATE_ENTRY -> {
                        when {
                            sAtPrice.isNotEmpty() && !sAtPrice.equals(".", true) -> {
                                mAtPrice = sAtPrice.toDouble()
                                // For types 1 and 2 the SL must be below the entered price by at
                                // least the stop offset. For types 3 and 4 it must be above it.
                                when (iAmountValidType) {
                                    1, 2 -> {
                                        val max = mAtPrice - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                                        rangeVal = "Value < " + mSymbol.formatPrice(max)
                                    }
                                    3, 4 -> {
                                        val min = mAtPrice + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                                        rangeVal = "Value > " + mSymbol.formatPrice(min)
                                    }
                                }
                            }
                            // With no price entered yet, the tooltip can only state the relation
                            // to the price, not a number.
                            iAmountValidType == 1 || iAmountValidType == 2 -> {
                                rangeVal = String.format(Locale.US, "Value < Price")
                            }
                            iAmountValidType == 3 || iAmountValidType == 4 -> {
                                rangeVal = String.format(Locale.US, "Value > Price")
                            }
                        }
                    }
                    else -> {}
                }

                showToolTip(v, rangeVal)
            }
            R.id.bTPQuestion -> {
                // TP Question Icon
                hideKeyboard()
                binding.etTp.clearFocus()
                if (currencyPolicy == null) {
                    showAlertNoPolicy()
                    return
                }

                val ltdOffsetType = currencyPolicy!!.limitOffsetTypeId
                var rangeVal: String? = null
                when(mActionType) {
                    ActionType.MANAGE_POSITION, ActionType.UPDATE_SLTP -> {
                        // The TP bounds mirror the SL bounds: for type 2 the TP is below the ask,
                        // for type 1 above the bid, using the limit offset rather than the stop
                        // offset.
                        when(mBuySellType) {
                            2 -> {
                                val min = mSymbol.askWithSpread - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                rangeVal = "Value < " + mSymbol.formatPrice(min)

                                if (ltdOffsetType == 2) {
                                    val min2 = mSymbol.low - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                    rangeVal = "Value < " + mSymbol.formatPrice(min2)
                                }
                            }
                            1 -> {
                                val min = mSymbol.bidWithSpread + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                rangeVal = "Value > " + mSymbol.formatPrice(min)

                                if (ltdOffsetType == 2) {
                                    val min2 = mSymbol.high + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                    rangeVal = "Value > " + mSymbol.formatPrice(min2)
                                }
                            }
                        }
                    }
                    ActionType.NEW_TRADE,
                    ActionType.UPDATE_ENTRY -> {
                        when {
                            sAtPrice.isNotEmpty() && !sAtPrice.equals(".", true) -> {
                                // Unlike the SL tooltip, an unparseable price does not throw here;
                                // it is treated as 0.0.
                                mAtPrice = sAtPrice.toDoubleOrNull() ?: 0.0

                                when {
                                    // For types 1 and 2 the TP must be above the entered price by
                                    // at least the limit offset. For types 3 and 4 it must be
                                    // below it.
                                    iAmountValidType == 1 || iAmountValidType == 2 -> {
                                        val min = mAtPrice + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                        rangeVal = "Value > " + mSymbol.formatPrice(min)
                                    }
                                    iAmountValidType == 3 || iAmountValidType == 4 -> {
                                        val max = mAtPrice - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                        rangeVal = "Value < " + mSymbol.formatPrice(max)
                                    }
                                }
                            }
                            iAmountValidType == 1 || iAmountValidType == 2 -> {
                                rangeVal = String.format(Locale.US, "Value > Price")
                            }
                            iAmountValidType == 3 || iAmountValidType == 4 -> {
                                rangeVal = String.format(Locale.US, "Value < Price")
                            }
                        }
                    }
                    else -> {}
                }

                showToolTip(v, rangeVal)
            }
            R.id.et_expiry -> {
                showDatePicker()
            }
            R.id.bExpiryDate -> {
                // Clearing the expiry runs the price check again.
                binding.etExpiry.setText("")
                checkPriceValid()
            }
        }
    }
}
