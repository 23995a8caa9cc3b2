package com.lanredor.starbull.view

import android.view.View
import android.widget.RadioGroup
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.global.LimitType
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import java.util.Observer

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private lateinit var binding: ActivityDoTradeBinding

    private lateinit var mSymbol: Symbol
    private var mAtPrice = 0.0
    /**
     * These hold the last parsed values and are not cleared when their field is emptied.
     */
    private var sl: Double? = null
    private var tp: Double? = null
    private var mActionType = ActionType.NEW_TRADE
    private var isManagedOrder = false
    private var mBuySellType = 0
    private var currencyPolicy: CurrencyPolicy? = null

    // Checks the entered price, stop loss and take profit against the current symbol
    // quotes and policy, then enables or disables submission.
    private fun checkPriceValid() {
        val strInput: String = binding!!.etAtPrice!!.text.toString()
        // A minus sign anywhere in the price disables submission before parsing, so negative
        // prices never reach the range checks below.
        if (strInput.contains("-")) {
            disableSubmit()
            return
        }
        // An empty field or a lone "." counts as 0.0, which fails every check that requires a
        // positive price.
        val priceInput = if (strInput.isNotEmpty() && !strInput.equals(".", ignoreCase = true)) {
            strInput.toDouble()
        } else {
            0.0
        }

        val orderType = getLimitType()
        // Returns without enabling or disabling submission, so the button keeps whatever state it
        // had before.
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return
        }
        // Zero lower bound: every "lot < x" test below means x must be strictly positive.
        val lot = 0.0
        val limitRange: Double
        val limitOffsetTypeId = currencyPolicy!!.limitOffsetTypeId
        val stopOffsetTypeId = currencyPolicy!!.stopOffsetTypeId
        var atPriceValid: Boolean
        // A managed order skips the entry price check entirely.
        if (!isManagedOrder) {
            if (orderType == LimitType.BUY_LIMIT.value) {
                atPriceValid = if (lot < priceInput) {
                    val ask: Double = mSymbol.askWithSpread
                    // The offset is in points and is scaled to price units by 10^decimalDigits.
                    // For example, an offset of 20 with 5 decimal digits gives 0.0002, so with an
                    // ask of 1.10000 the buy limit must be below 1.09980.
                    priceInput < ask - mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                } else {
                    false
                }
                // Type 2 replaces the live-quote check with the session low rather than combining
                // the two; the earlier result is overwritten.
                if (limitOffsetTypeId == 2) {
                    atPriceValid = if (lot < priceInput) {
                        val low = mSymbol.low
                        priceInput < low - mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    } else {
                        false
                    }
                }
            } else if (orderType == LimitType.BUY_STOP.value) {
                val ask = mSymbol.askWithSpread
                atPriceValid = priceInput > ask + mSymbol.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                if (stopOffsetTypeId == 2) {
                    val high = mSymbol.high
                    atPriceValid = priceInput > high + mSymbol.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                }
            } else if (orderType == LimitType.SELL_LIMIT.value) {
                val bid = mSymbol.bidWithSpread
                atPriceValid = priceInput > bid + mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                if (limitOffsetTypeId == 2) {
                    val high: Double = mSymbol.high
                    atPriceValid = priceInput > high + mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                }
            } else if (orderType == LimitType.SELL_STOP.value) {
                atPriceValid = if (lot < priceInput) {
                    val bid: Double = mSymbol.bidWithSpread
                    priceInput < bid - mSymbol.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                } else {
                    false
                }
                if (stopOffsetTypeId == 2) {
                    atPriceValid = if (lot < priceInput) {
                        val low = mSymbol.low
                        priceInput < low - mSymbol.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    } else {
                        false
                    }
                }
            } else {
                // Order types other than the four pending ones accept any entry price.
                atPriceValid = true
            }
        } else {
            atPriceValid = true
        }
        var slValid = true
        if (binding.etSl.text.toString().isNotEmpty() && !binding.etSl.text.toString().equals(".", ignoreCase = true)) {
            sl = java.lang.Double.valueOf(binding.etSl.text.toString())
            // New trades and entry updates measure the stop loss from the entered price; position
            // modes below measure it from the live bid or ask.
            if (mActionType == ActionType.NEW_TRADE || mActionType == ActionType.UPDATE_ENTRY) {
                if (binding.etAtPrice.text.toString().isNotEmpty() && !binding.etAtPrice.text.toString().equals(".", ignoreCase = true)) {
                    mAtPrice = java.lang.Double.valueOf(binding.etAtPrice.text.toString())
                    // Order types 1 and 2 need a positive stop loss below the price minus the stop
                    // offset. Types 3 and 4 need it above the price plus the offset. Any other
                    // type accepts any value.
                    if (orderType != 1 && orderType != 2) {
                        if (orderType != 3 && orderType != 4) {
                            slValid = true
                        } else {
                            limitRange = mSymbol!!.currencyPolicy!!.stopOffset.toDouble()
                            slValid = sl!! > mAtPrice + limitRange / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                        }
                    } else {
                        slValid = if (lot < sl!!) {
                            val limitOffset: Double = mSymbol!!.currencyPolicy!!.stopOffset.toDouble()
                            sl!! < mAtPrice - limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                        } else {
                            false
                        }
                    }
                } else if (orderType != 1 && orderType != 2) {
                    slValid = if (orderType == 3 || orderType == 4) {
                        sl!! > priceInput
                    } else {
                        true
                    }
                } else {
                    slValid = lot < sl!! && sl!! < priceInput
                }
            } else if (mActionType == ActionType.MANAGE_POSITION) {
                slValid = true
                // Side 1 needs a positive stop loss below bid minus the offset (or the low when
                // type is 2). Side 2 needs it above ask plus the offset (or the high). Any other
                // side value accepts it.
                if (mBuySellType == 1) {
                    slValid = if (lot < sl!!) {
                        val bidLimit: Double = mSymbol!!.bidWithSpread
                        sl!! < bidLimit - mSymbol!!.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    } else {
                        false
                    }
                    if (stopOffsetTypeId == 2) {
                        slValid = if (lot < sl!!) {
                            val low: Double = mSymbol!!.low
                            sl!! < low - mSymbol!!.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                        } else {
                            false
                        }
                    }
                } else {
                    slValid = true
                    if (mBuySellType == 2) {
                        slValid = false
                        val askLimit: Double = (mSymbol!!.askWithSpread)
                        if (sl!! > askLimit + mSymbol!!.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())) {
                            slValid = true
                        }
                        if (stopOffsetTypeId == 2) {
                            slValid = false
                            val high: Double = mSymbol!!.high
                            if (sl!! > high + mSymbol!!.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())) {
                                slValid = true
                            }
                        }
                    }
                }
            } else if (mActionType == ActionType.UPDATE_SLTP) {
                slValid = true
                if (mBuySellType == 1) {
                    slValid = if (lot < sl!!) {
                        val bidLimit: Double = mSymbol!!.bidWithSpread
                        val stopOffset: Double = mSymbol!!.currencyPolicy!!.stopOffset.toDouble()
                        sl!! < bidLimit - stopOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    } else {
                        false
                    }
                    if (stopOffsetTypeId == 2) {
                        slValid = if (lot < sl!!) {
                            val low: Double = mSymbol!!.low
                            val stopOffset2: Double = mSymbol!!.currencyPolicy!!.stopOffset.toDouble()
                            sl!! < low - stopOffset2 / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                        } else {
                            false
                        }
                    }
                } else {
                    slValid = true
                    if (mBuySellType == 2) {
                        slValid = false
                        val askLimit: Double = mSymbol!!.askWithSpread
                        val stopOffset3: Double = mSymbol!!.currencyPolicy!!.stopOffset.toDouble()
                        if (sl!! > askLimit + stopOffset3 / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())) {
                            slValid = true
                        }
                        if (stopOffsetTypeId == 2) {
                            slValid = false
                            val high: Double = mSymbol!!.high
                            val stopOffset4: Double = mSymbol!!.currencyPolicy!!.stopOffset.toDouble()
                            if (sl!! > high + stopOffset4 / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())) {
                                slValid = true
                            }
                        }
                    }
                }
            } else {
                slValid = true
            }
        }
        var tpValid = true
        if (binding.etTp.text.toString().isNotEmpty() && !binding.etTp.text.toString().equals(".", ignoreCase = true)) {
            tp = java.lang.Double.valueOf(binding.etTp.text.toString())
            // Take profit mirrors the stop loss rules with the limit offset: above the price for
            // types 1 and 2, positive and below it for types 3 and 4.
            if (mActionType == ActionType.NEW_TRADE || mActionType == ActionType.UPDATE_ENTRY) {
                if (binding.etAtPrice.text.toString().isNotEmpty() && !binding.etAtPrice.text.toString().equals(".", ignoreCase = true)) {
                    // Reuses the already parsed price instead of parsing the field again.
                    mAtPrice = priceInput
                    if (orderType != 1 && orderType != 2) {
                        if (orderType != 3 && orderType != 4) {
                            tpValid = true
                        } else {
                            tpValid = lot < tp!! && tp!! < mAtPrice - mSymbol!!.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                        }
                    } else {
                        tpValid = tp!! > mAtPrice + mSymbol!!.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    }
                } else if (orderType != 1 && orderType != 2) {
                    if (orderType == 3 || orderType == 4) {
                        tpValid = lot < tp!! && tp!! < priceInput
                    }
                } else {
                    tpValid = tp!! > priceInput
                }
            } else if (mActionType == ActionType.MANAGE_POSITION) {
                tpValid = true
                // Side 1 needs take profit above bid plus the limit offset (or the high when type
                // is 2). Side 2 needs it positive and below ask minus the offset (or the low).
                if (mBuySellType == 1) {
                    tpValid = tp!! > mSymbol!!.bidWithSpread + mSymbol!!.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    if (limitOffsetTypeId == 2) {
                        tpValid = tp!! > mSymbol!!.high + mSymbol!!.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    }
                } else if (mBuySellType == 2) {
                    tpValid = lot < tp!! && tp!! < mSymbol!!.askWithSpread - mSymbol!!.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    if (limitOffsetTypeId == 2) {
                        tpValid = lot < tp!! && tp!! < mSymbol!!.low - mSymbol!!.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    }
                }
            } else if (mActionType == ActionType.UPDATE_SLTP) {
                tpValid = true
                if (mBuySellType == 1) {
                    tpValid = tp!! > mSymbol!!.bidWithSpread + mSymbol!!.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    if (limitOffsetTypeId == 2) {
                        tpValid = tp!! > mSymbol!!.high + mSymbol!!.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    }
                } else if (mBuySellType == 2) {
                    tpValid = lot < tp!! && tp!! < mSymbol!!.askWithSpread - mSymbol!!.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    if (limitOffsetTypeId == 2) {
                        tpValid = lot < tp!! && tp!! < mSymbol!!.low - mSymbol!!.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol!!.decimalDigits.toDouble())
                    }
                }
            }
        }
        // A lone "." is rejected here, while an empty field still passes as "not set".
        if (binding!!.etSl!!.text.toString().equals(".", ignoreCase = true)) slValid = false
        if (binding!!.etTp!!.text.toString().equals(".", ignoreCase = true)) tpValid = false
        // A managed order must have at least one of stop loss or take profit filled in.
        if (isManagedOrder) {
            if (binding!!.etSl!!.text.toString().isEmpty()) {
                if (binding!!.etTp!!.text.toString().isEmpty()) slValid = false
            }
        }
        // The checks run left to right with short-circuiting, so checkExpiryValid is not called
        // when the amount is invalid.
        if (checkAmountValid() && checkExpiryValid() && atPriceValid && slValid && tpValid) {
            enableSubmit()
        } else {
            disableSubmit()
        }
    }
}
