package com.lanredor.starbull.view

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.RadioGroup
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import java.util.Locale
import java.util.Observer
import kotlin.math.pow

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener,
    View.OnClickListener {

    private lateinit var binding: ActivityDoTradeBinding

    private var amount: Double = 0.0
    private var mActionType: ActionType = ActionType.NEW_TRADE
    private var mTicketId: Long = 0
    private var mBuySellType: Int = 0 //0: N/A, 1: Buy, 2: Sell
    private var mHedgeTicketID: String = "0" //ticket id of the position used for close by hedge
    private var currencyPolicy: CurrencyPolicy? = null


    private fun setSpinner() {
        val positions = TradesRepository.mPositions
        var strName = ""
        // "N/A" is always the first entry; the hedge check treats it as no ticket selected.
        var spinnerArray = arrayListOf("N/A")
        if (intent.extras != null) {
            strName = intent.extras?.getString("SymbolName") ?: ""
        }
        // With no positions the adapter is not replaced, so the spinner keeps whatever it had
        // before.
        if (positions.isNotEmpty()) {
            for (item in positions) {
                // A position is kept when no SymbolName was passed, or its symbol name contains
                // it, ignoring case.
                if ((strName.isNotEmpty() && !item.symbol1.name.lowercase(Locale.getDefault())
                        .contains(strName.lowercase(Locale.getDefault()))).not()
                ) {
                    val ticketId = item.ticketID
                    val strAmount = AppManager.getInstance().formatAmount(item.amount)
                    val strTransaction =
                        if (item.posType == 1) "BUY" else if (item.posType == 2) "SELL" else ""
                    // Lists only positions on the other side that aren't this ticket. With
                    // mBuySellType 0, every side is listed.
                    if (mTicketId != ticketId && mBuySellType != item.posType) {
                        spinnerArray.add("Ticket#: $ticketId ($strTransaction, $strAmount)")
                    }
                }

            }
            val spinnerAdapter = ArrayAdapter(this, R.layout.spinner_do_trade, spinnerArray)
            spinnerAdapter.setDropDownViewResource(
                R.layout.spinner_do_trade
            );
            binding.spTicketSelect.adapter = spinnerAdapter
        }
    }

    /**
     * Enables or greys out all four action buttons together, based on the amount entered and the
     * current action type, and returns the result.
     */
    fun checkAmountValid(): Boolean {
        var remainingAmount = 0.0
        val amountText = binding.etAmount.text.toString()
        if (amountText.isEmpty() || amountText.equals(".", true)) {
            binding.bBuy.isEnabled = false
            binding.bBuy.setBackgroundColor(Color.GRAY)
            binding.bSell.isEnabled = false
            binding.bSell.setBackgroundColor(Color.GRAY)
            binding.bClose.isEnabled = false
            binding.bClose.setBackgroundColor(Color.GRAY)
            binding.bCloseByHedge.isEnabled = false
            binding.bCloseByHedge.setBackgroundColor(Color.GRAY)
            return false
        }
        // Runs before the null check, so that check sees whatever getLimitType() leaves in
        // currencyPolicy.
        getLimitType()
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return false
        }
        val extras = intent.extras ?: Bundle()
        var amountValid = true;
        try {
            // An unknown ticket falls back to an empty Trade, so the close and manage limits come
            // from its default amounts.
            val pos = TradesRepository.getPositionById(mTicketId) ?: Trade()

            if (mActionType == ActionType.CLOSE_BY_HEDGE) {
                // Hedge
                amountValid = if (mHedgeTicketID.isEmpty() || mHedgeTicketID.equals(
                        "N/A",
                        true
                    )
                ) {
                    false
                } else {
                    // A missing position or a non-numeric hedge ticket throws here. The catch
                    // below then marks the amount invalid.
                    val mPositionCurrent = TradesRepository.getPositionById(mTicketId)!!
                    val mPositionHedge =
                        TradesRepository.getPositionById(mHedgeTicketID.toLong())!!
                    // Only the policy minimum is checked for a hedge close. remainingAmount takes
                    // the larger of the two position amounts.
                    remainingAmount =
                        if (mPositionCurrent.amount > mPositionHedge.amount) mPositionCurrent.amount else mPositionHedge.amount
                    (currencyPolicy!!.minimumAmountPerDeal <= amountText.toDouble())
                }
            } else {
                if (mActionType == ActionType.NEW_TRADE || mActionType == ActionType.UPDATE_ENTRY) {
                    amountValid =
                        (currencyPolicy!!.minimumAmountPerDeal <= amountText.toDouble() && (amountText.toDouble() <= (currencyPolicy!!.maximumAmountPerDeal)))
                } else {
                    if (mActionType == ActionType.CLOSE_POSITION) {
                        remainingAmount = pos.posAmount
                        amountValid =
                            (currencyPolicy!!.minimumAmountPerDeal <= amountText.toDouble() && (amountText.toDouble() <= remainingAmount))
                    } else if (mActionType == ActionType.MANAGE_POSITION) {
                        remainingAmount = pos.remainingAmount.toDouble()
                        amountValid =
                            (currencyPolicy!!.minimumAmountPerDeal <= amountText.toDouble() && (amountText.toDouble() <= remainingAmount))
                    } else {
                        // Any other action type is treated as an SL/TP order. The limit is the
                        // parent position's remaining amount plus this order's own amount.
                        val mSLTP = TradesRepository.getSltpById(mTicketId)!!
                        val mPosition = TradesRepository.getPositionById(mSLTP.posTicketID)
                        if (mPosition != null) {
                            remainingAmount =
                                mPosition.remainingAmount.toDouble() + mSLTP.orderAmount
                            amountValid =
                                (currencyPolicy!!.minimumAmountPerDeal <= amountText.toDouble() && (amountText.toDouble() <= remainingAmount))
                        } else {
                            // No parent position: check against the policy limits only
                            amountValid =
                                (currencyPolicy!!.minimumAmountPerDeal <= amountText.toDouble() && (amountText.toDouble() <= (currencyPolicy!!.maximumAmountPerDeal)))
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Log.e("error", e.toString())
            amountValid = false;
        }
        if (amountValid) {
            // The amount must be a multiple of the minimum amount per deal
            val results = 10.0.pow(
                AppManager.getInstance().validLotsLocation.toDouble()
            )
            val amountDivisor =
                Math.round(amountText.toDouble() * results)
            val minAmountDivisor:Long =
                Math.round(currencyPolicy!!.minimumAmountPerDeal * results)
            // A minimum that rounds to 0 skips the multiple check, since Long modulo by zero would
            // throw ArithmeticException.
            if (minAmountDivisor != 0L) {
                amountValid = (amountDivisor % minAmountDivisor == 0L)
            }
        }
        if (amountValid) {
            binding.bBuy.isEnabled = true
            binding.bBuy.setBackgroundColor(getColor(R.color.color_blue_700))
            binding.bSell.isEnabled = true
            binding.bSell.setBackgroundColor(getColor(R.color.color_red_price))
            binding.bClose.isEnabled = true
            binding.bClose.setBackgroundColor(getColor(R.color.color_yellow_700))
            binding.bCloseByHedge.isEnabled = true
            binding.bCloseByHedge.setBackgroundColor(getColor(R.color.color_yellow_700))
        } else {
            binding.bBuy.isEnabled = false
            binding.bBuy.setBackgroundColor(Color.GRAY)
            binding.bSell.isEnabled = false
            binding.bSell.setBackgroundColor(Color.GRAY)
            binding.bClose.isEnabled = false
            binding.bClose.setBackgroundColor(Color.GRAY)
            binding.bCloseByHedge.isEnabled = false
            binding.bCloseByHedge.setBackgroundColor(Color.GRAY)
        }
        return amountValid
    }

}
