package com.lanredor.starbull.view

import android.annotation.SuppressLint
import android.view.View
import android.widget.RadioGroup
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.ChangeStatus
import com.lanredor.starbull.data.global.LimitType
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import java.text.DecimalFormat
import java.util.Locale
import java.util.Observer

class DoTradeActivity : BaseActivity(), View.OnClickListener, Observer, RadioGroup.OnCheckedChangeListener {

    private lateinit var binding: ActivityDoTradeBinding
    private var mTicketId: Long = 0
    private var symbol: Symbol? = null
    private var currencyPolicy: CurrencyPolicy? = null
    private lateinit var type: String
    private lateinit var mSymbol: Symbol
    private var position: Trade? = null

    /**
     * Shows an existing pending order for modification: type, price and side are hidden, while SL,
     * TP and expiry stay editable.
     */
    @SuppressLint("SetTextI18n")
    private fun fillManage() {
        binding.rgTradeType.visibility = View.GONE
        binding.rgOrderType.visibility = View.GONE
        binding.llBuySell.visibility = View.GONE
        binding.clPrice.visibility = View.GONE
        binding.clSl.visibility = View.VISIBLE
        binding.clTp.visibility = View.VISIBLE
        binding.clExpiry.visibility = View.VISIBLE
        binding.llPlace.visibility = View.GONE
        binding.llModifyPending.visibility = View.VISIBLE
        mTicketId = intent.getLongExtra("OrderId", 0)
        // With no stored record, a fresh Trade supplies the expiry and comment defaults.
        val trade =
            TradesRepository.getSltpById(mTicketId) ?: Trade()
        binding.etExpiry.setText(trade.expiryDate)
        binding.etComment.setText(trade.orderComment)
        val limitType = intent.getIntExtra("LimitType", 1)
        binding.etAmount.setText(
            String.format(
                Locale.US,
                "%." + AppManager.instance.validLotsLocation + "f",
                intent.getDoubleExtra("Amount", 0.0)
            )
        )
        binding.etAtPrice.setText(
            String.format(
                Locale.US,
                "%." + AppManager.instance.validLotsLocation + "f",
                intent.getDoubleExtra("OpenPrice", 0.0)
            )
        )
        // A missing or 0.0 stop loss counts as unset and leaves the field empty instead of showing
        // "0.00000".
        if (intent.getDoubleExtra("SL", 0.0) == 0.0)
            binding.etSl.setText("")
        else
            binding.etSl.setText(
                String.format(
                    Locale.US,
                    "%." + mSymbol.decimalDigits + "f",
                    intent.getDoubleExtra("SL", 0.0)
                )
            )
        if (intent.getDoubleExtra("TP", 0.0) == 0.0)
            binding.etTp.setText("")
        else
            binding.etTp.setText(
                String.format(
                    Locale.US,
                    "%." + mSymbol.decimalDigits + "f",
                    intent.getDoubleExtra("TP", 0.0)
                )
            )
        if (limitType == LimitType.BUY_LIMIT.value) {
            binding.rBuyLimit.isChecked = true
        } else if (limitType == LimitType.BUY_STOP.value) {
            binding.rBuyStop.isChecked = true
        } else if (limitType == LimitType.SELL_LIMIT.value) {
            binding.rSellLimit.isChecked = true
        } else if (limitType == LimitType.SELL_STOP.value) {
            binding.rSellStop.isChecked = true
        }
        // The pending type is shown but locked, so a modification cannot change it; an unmatched
        // LimitType leaves nothing checked.
        binding.rBuyLimit.isEnabled = false
        binding.rBuyStop.isEnabled = false
        binding.rSellLimit.isEnabled = false
        binding.rSellStop.isEnabled = false
        checkPriceValid()
    }

    @SuppressLint("SetTextI18n")
    private fun setContent() {
        binding.tvBidVal.text = String.format(
            Locale.US,
            "%." + mSymbol.decimalDigits + "f",
            mSymbol.bidWithSpread
        )
        binding.tvAskVal.text = String.format(
            Locale.US,
            "%." + mSymbol.decimalDigits + "f",
            mSymbol.askWithSpread
        )
        binding.llBidBG.setBackgroundColor(mSymbol.getTextColor(mSymbol.bidChangeStatus))
        binding.llAskBG.setBackgroundColor(mSymbol.getTextColor(mSymbol.askChangeStatus))

        // These override the colours set just above, so a price with no change always shows blue.
        if (mSymbol.bidChangeStatus == ChangeStatus.NO_CHANGE)
            binding.llBidBG.setBackgroundColor(getColor(R.color.color_blue_700))
        if (mSymbol.askChangeStatus == ChangeStatus.NO_CHANGE)
            binding.llAskBG.setBackgroundColor(getColor(R.color.color_blue_700))
        if (binding.bClose.visibility == View.VISIBLE)
            setCloseBtnTitle()
        // Validation runs only once a currency policy is present.
        if (currencyPolicy != null)
            checkPriceValid()
        setPhysicalStyle()
    }

    private fun setCloseBtnTitle() {
        val formatter = DecimalFormat("#,###.00")
        // The plain title stays when there is no position; the detailed title below replaces it
        // otherwise.
        binding.bClose.text = getString(R.string.trade_close)

        position?.let {
            val amount = String.format(
                Locale.US,
                "%." + AppManager.instance.validLotsLocation + "f",
                it.amount
            )
            // posType 1 is priced at the current bid and any other type at the ask, using the
            // position's own digit count.
            val cPrice = String.format(
                Locale.US,
                "%." + it.symbol1.decimalDigits + "f",
                if (it.posType == 1) symbol?.bidWithSpread else symbol?.askWithSpread
            )
            // Only a strictly positive pl gets the profit label; exactly 0.0 takes the loss label.
            val pr: String = if(it.pl > 0.0)
                ATraderApp.appContext.getString(R.string.profit)
            else
                ATraderApp.appContext.getString(R.string.loss)

            // DecimalFormat "#,###.00" drops the leading zero, so 0.5 would show as ".50"; values
            // strictly between -1 and 1 go through formatMoney instead, while 1234.5 shows as
            // "1,234.50".
            val formattedPl = if(it.pl > -1 && it.pl < 1) {
                AppManager.instance.formatMoney(it.pl)
            } else {
                formatter.format(it.pl)
            }
            val text = ATraderApp.appContext.getString(R.string.close_button_title,
                it.positionType, amount, cPrice, pr, formattedPl)
            binding.bClose.text = text
        }
    }
}
