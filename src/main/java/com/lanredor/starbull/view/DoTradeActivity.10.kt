package com.lanredor.starbull.view

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import java.util.Locale
import java.util.Observable
import java.util.Observer
import kotlin.math.pow
import org.json.JSONObject

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private lateinit var binding: ActivityDoTradeBinding
    private lateinit var mSymbol: Symbol
    private var mActionType = ActionType.NEW_TRADE
    private var mBuySellType = 0
    private var currencyPolicy: CurrencyPolicy? = null

    // Pre-fills an empty amount, price, stop-loss or take-profit field with a default value when it gains focus
    fun focusEditText(et: EditText, hasFocus: Boolean) {
        // Without a policy there is no minimum amount or offset type, so an alert is shown and
        // nothing is filled; the caret is not moved either.
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return
        }
        // A type id of 2 makes the price fills below start from the symbol's high or low instead
        // of the live bid or ask.
        val loValueType = currencyPolicy!!.limitOffsetTypeId
        val soValueTypeID = currencyPolicy!!.stopOffsetTypeId

        if (et == binding.etAmount) {
            if (hasFocus && binding.etAmount.text.isEmpty()) {
                try {
                    binding.etAmount.setText(String.format(
                            Locale.US, "%." +
                                    AppManager.instance.validLotsLocation + "f",
                            currencyPolicy!!.minimumAmountPerDeal
                    ))
                } catch (e: Exception) {
                    Log.e("error", e.toString())
                }
            }
        } else if (et == binding.etAtPrice) {
            if (hasFocus && binding.etAtPrice.text.isEmpty()) {
                    if (getLimitType() == 1) {
                        // Offsets are in points, so they are divided by 10^decimalDigits. Example:
                        // limitOffset 50 with 5 digits is 0.0005, so an ask of 1.10230 gives
                        // 1.10180.
                        binding.etAtPrice.setText(mSymbol.formatPrice(
                            mSymbol.askWithSpread - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                        // This fill replaces the one just set, so a type id of 2 always wins.
                        if (loValueType == 2) binding.etAtPrice.setText(mSymbol.formatPrice(
                                mSymbol.low - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    } else if (getLimitType() == 2) {
                        binding.etAtPrice.setText(mSymbol.formatPrice(
                                    mSymbol.askWithSpread + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                        if (soValueTypeID == 2) binding.etAtPrice.setText(mSymbol.formatPrice(
                                    mSymbol.high + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    } else if (getLimitType() == 3) {
                        binding.etAtPrice.setText(mSymbol.formatPrice(
                                mSymbol.bidWithSpread + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                        if (loValueType == 2) binding.etAtPrice.setText(mSymbol.formatPrice(
                                mSymbol.high + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    } else if (getLimitType() == 4) {
                        binding.etAtPrice.setText(mSymbol.formatPrice(
                            mSymbol.bidWithSpread - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                        if (soValueTypeID == 2) binding.etAtPrice.setText(mSymbol.formatPrice(
                                    mSymbol.low - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    }
            }
        } else if (et == binding.etSl) {
            if (hasFocus && et.text.isEmpty() && binding.etAtPrice.text.isNotEmpty() && binding.etAtPrice.text.toString() != "." && binding.etAtPrice.text.toString().toDouble() > 0) {
                val atPrice = binding.etAtPrice.text.toString().toDouble()
                // For limit types 1 and 2 the stop-loss sits below the at-price. For types 3 and 4
                // it sits above.
                if (getLimitType() == 1 || getLimitType() == 2) {
                    et.setText(mSymbol.formatPrice(atPrice -
                            mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                } else if (getLimitType() == 3 || getLimitType() == 4) {
                    et.setText(mSymbol.formatPrice(atPrice +
                            mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                }
            } else if (hasFocus && et.text.isEmpty() && mActionType == ActionType.MANAGE_POSITION) {
                // Type 1 starts from the bid. Any other value starts from the ask.
                if (mBuySellType == 1) {
                    et.setText(mSymbol.formatPrice(
                        mSymbol.bidWithSpread - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    if (soValueTypeID == 2) et.setText(mSymbol.formatPrice(
                            mSymbol.low - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                } else {
                    et.setText(
                        mSymbol.formatPrice(mSymbol.askWithSpread + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    if (soValueTypeID == 2) et.setText(mSymbol.formatPrice(
                            mSymbol.high + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                }
            }
        } else if (et == binding.etTp) {
            if (hasFocus && et.text.isEmpty() && binding.etAtPrice.text.isNotEmpty() && binding.etAtPrice.text.toString() != "." && binding.etAtPrice.text.toString().toDouble() > 0) {
                val atPrice = binding.etAtPrice.text.toString().toDouble()
                // Take-profit mirrors the stop-loss: above the at-price for types 1 and 2, below
                // for types 3 and 4.
                if (getLimitType() == 1 || getLimitType() == 2) {
                    et.setText(mSymbol.formatPrice(atPrice +
                            mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                } else if (getLimitType() == 3 || getLimitType() == 4) {
                    et.setText(mSymbol.formatPrice(atPrice -
                            mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                }
            } else if (hasFocus && et.text.isEmpty() && mActionType == ActionType.MANAGE_POSITION) {
                if (mBuySellType == 1) {
                    et.setText(mSymbol.formatPrice(
                        mSymbol.bidWithSpread + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    if (loValueType == 2) et.setText(mSymbol.formatPrice(
                            mSymbol.high + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                } else {
                    et.setText(mSymbol.formatPrice(
                        mSymbol.askWithSpread - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    if (loValueType == 2) et.setText(mSymbol.formatPrice(
                            mSymbol.low - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                }
            }
        }
        // Puts the caret after any pre-filled text. This also runs when nothing was filled.
        et.setSelection(et.text.length)
    }

    // Observer
    override fun update(o: Observable?, arg: Any?) {
        // Null updates are ignored. A list payload refreshes the screen, and any exception is
        // logged rather than thrown back to the notifier.
        if (arg != null) {
            try {
                if (arg is String) {
                    JSONObject(arg.toString())
                } else if (arg is ArrayList<*>) {
                    setContent()
                }
            } catch (e: Exception) {
                Log.e("error", e.toString())
            }
        }
    }
}
