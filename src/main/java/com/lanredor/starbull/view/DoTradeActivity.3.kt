package com.lanredor.starbull.view

import android.view.View
import android.widget.RadioGroup
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.global.LimitType
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import java.util.Locale
import java.util.Observer

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener,
    View.OnClickListener {
    private lateinit var binding: ActivityDoTradeBinding
    private lateinit var mSymbol: Symbol
    private var mTicketId: Long = 0
    private var mActionType = ActionType.NEW_TRADE

    private var isManagedOrder = false
    private var position: Trade? = null
    private var symbol : Symbol? = null

    private var currencyPolicy: CurrencyPolicy? = null

    private fun setPhysicalStyle() {
        if (AppManager.getInstance().currentUser().isPhysical) {
            binding.tvAmount.text = getString(R.string.quantity)
            // Maximum quantities are shown only when opening a new trade.
            if (mActionType == ActionType.NEW_TRADE) {
                binding.tvMaxAmount.visibility = View.VISIBLE
                binding.tvMaxAmount.text = getString(
                    R.string.max_quantity,
                    getMaxBuyAmount(mSymbol),
                    mSymbol.name
                )
                // The sell limit line is shown only when a maximum sell amount exists; otherwise
                // its visibility is left unchanged.
                if (getMaxSellAmount(mSymbol).isNotEmpty()) {
                    binding.tvMaxSellAmount.visibility = View.VISIBLE
                    binding.tvMaxSellAmount.text = getString(
                        R.string.sell_max_quantity,
                        getMaxSellAmount(mSymbol),
                        mSymbol.name
                    )
                }
            } else {
                binding.tvMaxAmount.visibility = View.GONE
                binding.tvMaxSellAmount.visibility = View.GONE
            }
            binding.tvSL.text = getString(R.string.stop_price)
            binding.tvTP.text = getString(R.string.target_price)
        } else {
            binding.tvAmount.text = getString(R.string.trade_amount)
            binding.tvMaxAmount.visibility = View.GONE
            binding.tvMaxSellAmount.visibility = View.GONE
        }
    }
    private fun fillMarket() {
        // Market mode hides the controls for placing a new order and keeps only the fields for the
        // chosen action.
        binding.rgTradeType.visibility = View.GONE
        binding.rgOrderType.visibility = View.GONE
        binding.llBuySell.visibility = View.GONE
        binding.clPrice.visibility = View.GONE
        binding.llPlace.visibility = View.GONE
        val extras = intent.extras
        position = TradesRepository.getPositionById(mTicketId)
        if (mActionType == ActionType.CLOSE_POSITION || mActionType == ActionType.CLOSE_BY_HEDGE) {
            // Locale.US keeps '.' as the decimal separator whatever the device locale is. With
            // validLotsLocation 2, an amount of 1.5 becomes "1.50".
            binding.etAmount.setText(
                String.format(
                    Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f",
                    extras?.getDouble("Amount")
                )
            )
        } else if (mActionType == ActionType.MANAGE_POSITION) {
            binding.etAmount.setText(position?.remainingAmount)
        }
        if (mActionType == ActionType.CLOSE_POSITION) {
            binding.clSl.visibility = View.GONE
            binding.clTp.visibility = View.GONE
            binding.llClose.visibility = View.VISIBLE
            // The position's symbol is assigned before setCloseBtnTitle() runs.
            symbol = position?.symbol1
            setCloseBtnTitle()
        } else if (mActionType == ActionType.MANAGE_POSITION) {
            // Only managing a position marks the order as managed.
            isManagedOrder = true
            binding.clSl.visibility = View.VISIBLE
            binding.clTp.visibility = View.VISIBLE
            binding.clExpiry.visibility = View.VISIBLE
            binding.llModifyMarket.visibility = View.VISIBLE
        } else if (mActionType == ActionType.CLOSE_BY_HEDGE){
            binding.clSl.visibility = View.GONE
            binding.clTp.visibility = View.GONE
            binding.llCloseByHedge.visibility = View.VISIBLE
            binding.clAmount.visibility = View.VISIBLE
            binding.llSpinner.visibility = View.VISIBLE
            setSpinner()
        }
        // This runs after the amount is prefilled so that validation sees the value shown to the
        // user.
        checkAmountValid()
    }

    private fun fillPending() {
        binding.rgOrderType.isEnabled = false
        binding.llBuySell.visibility = View.GONE
        binding.clPrice.visibility = View.VISIBLE
        binding.clSl.visibility = View.VISIBLE
        binding.clTp.visibility = View.VISIBLE
        binding.clExpiry.visibility = View.VISIBLE
        binding.llPlace.visibility = View.GONE
        binding.llModifyPending.visibility = View.VISIBLE
        binding.rgTradeType.visibility = View.GONE
        // This replaces any ticket id set earlier with the intent's "OrderId", which defaults to
        // 0.
        mTicketId = intent.getLongExtra("OrderId", 0)
        // If this value matches no LimitType below, no order-type button is checked.
        val orderType = intent.getIntExtra("BuySell", 1)
        val amount = intent.getDoubleExtra("Amount", 0.0)
        val openPrice = intent.getDoubleExtra("OpenPrice", 0.0)
        var trade = TradesRepository.getPendingOrderById(mTicketId)
        // If no pending order has this id, an empty Trade is used so the expiry and comment fields
        // are still filled.
        if (trade == null) {
            trade = Trade()
        }
        binding.etExpiry.setText(trade.expiryDate)
        binding.etComment.setText(trade.orderComment)


        binding.etAmount.setText(
            String.format(
                Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f",
                amount
            )
        )
        binding.etAtPrice.setText(
            String.format(
                Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f",
                openPrice
            )
        )
        // A stop loss of 0.0 means none is set, so the field is left empty instead of showing
        // "0.00000".
        if (intent.getDoubleExtra("SL", 0.0) == 0.0) {
            binding.etSl.setText("")
        } else {
            binding.etSl.setText(
                String.format(
                    Locale.US, "%." + mSymbol.decimalDigits + "f",
                    intent.getDoubleExtra("SL", 0.0)
                )
            )
        }
        if (intent.getDoubleExtra("TP", 0.0) == 0.0) {
            binding.etTp.setText("")
        } else {
            binding.etTp.setText(
                String.format(
                    Locale.US, "%." + mSymbol.decimalDigits + "f",
                    intent.getDoubleExtra("TP", 0.0)
                )
            )
        }
        if (orderType == LimitType.BUY_LIMIT.value) {
            binding.rBuyLimit.isChecked = true
        } else if (orderType == LimitType.BUY_STOP.value) {
            binding.rBuyStop.isChecked = true
        } else if (orderType == LimitType.SELL_LIMIT.value) {
            binding.rSellLimit.isChecked = true
        } else if (orderType == LimitType.SELL_STOP.value) {
            binding.rSellStop.isChecked = true
        }
        // The order type of an existing pending order cannot be changed here, so every choice is
        // disabled after the current one is checked.
        binding.rBuyLimit.isEnabled = false
        binding.rBuyStop.isEnabled = false
        binding.rSellLimit.isEnabled = false
        binding.rSellStop.isEnabled = false
        // The price check runs only once a currency policy has been loaded.
        if (currencyPolicy != null) {
            checkPriceValid()
        }
    }

}
