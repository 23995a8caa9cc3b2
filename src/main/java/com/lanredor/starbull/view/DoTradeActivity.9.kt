package com.lanredor.starbull.view

import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioGroup
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import com.lanredor.starbull.utils.UtilsGeneral
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec
import com.skydoves.balloon.createBalloon
import java.util.Locale
import java.util.Observer

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener,
    View.OnClickListener {

    private var mActionType: ActionType = ActionType.NEW_TRADE
    private lateinit var binding: ActivityDoTradeBinding
    private var currencyPolicy: CurrencyPolicy? = null

    private fun newMarket(dto: DataModel.MarketForm, v: View) {
        showProgressHUD()

        TradesRepository.newMarket(dto, object : RequestCallBack {
            override fun onSuccess(msg: String) {
                hideProgressHUD()
                // The triggering view is re-enabled on both success and failure so the user can
                // submit again.
                v.isEnabled = true
                // Only an empty message or this exact close-done text, compared ignoring case and
                // including the trailing newline, closes the screen; any other text is shown in an
                // alert.
                if (msg.isNotEmpty() && !msg.equals("Close Market Done Successfully.\n", true)) {
                    showResponseAlert(msg)
                } else {
                    finish()
                }
            }

            override fun onFailure(throwable: Throwable) {
                hideProgressHUD()
                v.isEnabled = true
                AppManager.getInstance().showError(throwable,null)
            }
        })
    }

    private fun showTradeConfirmAlert(dto: DataModel.MarketForm, symbol: Symbol, v: View) {
        val type =
            if (dto.posType == 1) getString(R.string.trade_buy) else getString(R.string.trade_sell)

        val msg = String.format(
            getString(R.string.trade_confirm),
            type,
            String.format(
                Locale.US,
                "%." + AppManager.getInstance().validLotsLocation + "f",
                dto.posAmount
            ),
            symbol.name
        )

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.btn_confirmation))
            .setMessage(msg)
            .setPositiveButton(getString(R.string.btn_yes)) { dialog, _ ->
                dialog.cancel()

                // A sell (type 2) raises the close-alert flag before the request is sent.
                if (dto.posType == 2) {
                    AppManager.getInstance().showCloseAlert = true
                }

                newMarket(dto, v)
            }
            .setNegativeButton(getString(R.string.btn_no)) { _, _ ->
                v.isEnabled = true
            }.show()
    }

    private fun showToolTip(v: View?, message: String?) {
        if (message.isNullOrEmpty()) return

        val balloon = createBalloon(this) {
            setArrowSize(10)
            setWidth(BalloonSizeSpec.WRAP)
            setHeight(50)
            setPadding(8)
            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            setCornerRadius(4f)
            setAlpha(0.9f)
            setText(message)
            setTextColorResource(R.color.white)
            setTextIsHtml(true)
            autoDismissDuration = 3000
            setBackgroundColorResource(R.color.color_blue_700)
            onBalloonClickListener?.let { setOnBalloonClickListener(it) }
            setBalloonAnimation(BalloonAnimation.FADE)
            setLifecycleOwner(lifecycleOwner)
        }

        v?.let { balloon.showAlignBottom(v) }
    }

    private fun getMaxBuyAmount(symbol: Symbol): String {
        // Without a policy, no maximum can be computed, so an empty string is shown.
        if (currencyPolicy == null) return ""
        val freeMargin =
            FSRepository.getMFs().balance + FSRepository.getMFs().credit - FSRepository.getMFs().usedMargin

        // If margin type is Fixed Amount, then just divide total margin by it to get buy amount
        var requiredMargin =
            if (currencyPolicy!!.requiredMarginTypeId == 1) currencyPolicy!!.requiredMargin else {
                // If margin type is Percentage, calculate initial margin and use it for calculation
                val notional = symbol.contractSize * symbol.askWithSpread
                // Percentage margin: a contract size of 100000 at an ask of 1.1 gives a notional
                // of 110000, and 1% of it requires 1100 per lot.
                notional * (currencyPolicy!!.requiredMargin / 100)
            }

        // For example, a free margin of 2200 over a required 1100 allows 2 lots.
        var maxBuyAmount = freeMargin / requiredMargin
        // A negative free margin (used margin above balance plus credit) is clamped so the maximum
        // never shows below zero.
        if (maxBuyAmount < 0) maxBuyAmount = 0.0

        return String.format(
            Locale.US,
            "%." + AppManager.getInstance().validLotsLocation + "f",
            UtilsGeneral.roundOffDecimal(maxBuyAmount)
        )
    }

    private fun getMaxSellAmount(symbol: Symbol): String {
        var maxSellAmount = ""
        // Uses the last matching buy net deal; with none, the result stays empty. A deal with a
        // null symbol throws here.
        AppManager.getInstance().buyNetDeals.lastOrNull { it.symbol!!.id == symbol.id }?.let {
            maxSellAmount = String.format(
                Locale.US,
                "%." + AppManager.getInstance().validLotsLocation + "f",
                UtilsGeneral.roundOffDecimal(it.amount.toDouble())
            )
        }

        return maxSellAmount
    }

    private fun setEditTextImeOptions() {
        when (mActionType) {
            // For these actions the comment field ends the form, so the keyboard shows Done
            // instead of Next.
            ActionType.NEW_TRADE, ActionType.CLOSE_POSITION, ActionType.CLOSE_BY_HEDGE -> {
                binding.etComment.imeOptions = EditorInfo.IME_ACTION_DONE
            }
            else -> {
                binding.etComment.imeOptions = EditorInfo.IME_ACTION_NEXT
            }
        }
        binding.etTp.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    fun registerEditText(et: EditText) {
        et.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            focusEditText(
                et,
                hasFocus
            )
        }
        et.setOnClickListener { focusEditText(et, true) }
        et.setOnTouchListener { view, event ->
            // Let the field handle the touch, then restore its input type
            (view as EditText).let {
                // The input type is saved and restored around the field's own touch handling;
                // returning true consumes the event.
                val inType = it.inputType
                it.onTouchEvent(event)
                it.inputType = inType
            }
            true
        }
        // Adds the no-suggestions flag while keeping the field's existing input-type flags.
        et.inputType = et.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

}
