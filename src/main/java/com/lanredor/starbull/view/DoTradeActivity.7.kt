package com.lanredor.starbull.view

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RadioGroup
import android.widget.Toast
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Observer
import java.util.TimeZone

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private var mMarketState: Boolean = true
    private var isToastShowed: Boolean = false
    private lateinit var mSymbol: Symbol
    private lateinit var binding: ActivityDoTradeBinding

    /**
     * All three submit buttons are toggled together, so they never disagree.
     */
    private fun disableSubmit() {
        binding.bPlace.isEnabled = false
        binding.bPlace.setBackgroundColor(Color.GRAY)
        binding.bModifyPending.isEnabled = false
        binding.bModifyPending.setBackgroundColor(Color.GRAY)
        binding.bModifyMarket.isEnabled = false
        binding.bModifyMarket.setBackgroundColor(Color.GRAY)
    }

    private fun enableSubmit() {
        binding.bPlace.isEnabled = true
        binding.bPlace.setBackgroundColor(getColor(R.color.color_red_200))
        binding.bModifyPending.isEnabled = true
        binding.bModifyPending.setBackgroundColor(getColor(R.color.color_red_200))
        binding.bModifyMarket.isEnabled = true
        binding.bModifyMarket.setBackgroundColor(getColor(R.color.color_red_200))
    }

    /**
     * Empty text means no expiry and counts as valid. Unparseable text is invalid. The date is
     * parsed in the device time zone, so it lands on local midnight.
     */
    private fun checkExpiryValid(): Boolean {
        val dateStr = binding.etExpiry.text.toString()
        if (dateStr.isEmpty())
            return true

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val c = Calendar.getInstance()
        // The cutoff is yesterday at 00:00:59.999 local time. Yesterday's midnight is not after
        // it, but today's midnight is, so today is the earliest accepted expiry.
        c.add(Calendar.DAY_OF_YEAR, -1)
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 59)
        c.set(Calendar.MILLISECOND, 999)
        val yesterday = c.time
        var date : Date

        try {
            date = sdf.parse(dateStr)
            return date.after(yesterday)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return false
    }

    private fun showAlertNoPolicy() {
        // The message is shown at most once for the life of this activity instance.
        if (!isToastShowed) {
            val msg = getString(R.string.do_trade_no_policy)
            val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
            toast.show()

            isToastShowed = true
        }
    }

    private fun showResponseAlert(alertMsg: String) {
        var msg = alertMsg
        // Raw connection errors are replaced with a localized message.
        if (msg.contains("failed to connect to", true)) {
            msg = (ATraderApp.appContext).getString(R.string.failed_connect_server)
        }

        // This rejection gets a title-only dialog, without the server name.
        if (msg.contains("No sell at loss", true)) {
            val title = getString(R.string.no_sell_at_loss)
            val msg = ""
            commonOkDialog(title, msg, null)!!.show()
        } else {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(AppManager.instance.getCurrentServerName())
            dialog.setMessage(msg)

            dialog.setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.cancel()
            }
            dialog.show()
        }
    }

    private fun showDatePicker() {
        var date = Date()
        val dateStr = binding.etExpiry.text.toString()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // The picker works in UTC midnight milliseconds, so the stored text is parsed as UTC to
        // select the same calendar day.
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        try {
            // With no text, or text that cannot be parsed, the picker opens on the current moment.
            if (dateStr.isNotEmpty()) {
                date = sdf.parse(dateStr)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Days before today cannot be picked.
        val constraintsBuilder = CalendarConstraints.Builder().setValidator(DateValidatorPointForward.now())
        val builder = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Select date")
            .setSelection(date.time)
            .setCalendarConstraints(constraintsBuilder.build())

        val picker = builder.build()
        picker.addOnPositiveButtonClickListener {
            val hopefullyTheSelectionStartOfDay = it
                val sdf2 = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            // The selection is UTC midnight, so it must be formatted in UTC. Local formatting west
            // of UTC would show the previous day.
            sdf2.timeZone = TimeZone.getTimeZone("UTC")
            val cal = Calendar.getInstance()
            cal.time = Date(hopefullyTheSelectionStartOfDay)
            var dateVal = ""

            try {
                dateVal = sdf2.format(cal.time)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            binding.etExpiry.setText(dateVal)
            // A new expiry can change whether submit is allowed, so validity is checked again.
            checkPriceValid()
        }
        picker.addOnNegativeButtonClickListener { }
        picker.show(supportFragmentManager, "Select Expiry")
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (group?.id) {
            R.id.rgOrderType -> {
                checkBuySellOnly()
            }
            R.id.rgTradeType -> {
                when (checkedId) {
                    R.id.rMarket -> {
                        mMarketState = true
                        binding.llBuySell.visibility = View.VISIBLE
                        binding.rgOrderType.visibility = View.GONE
                        binding.clPrice.visibility = View.GONE
                        binding.clSl.visibility = View.GONE
                        binding.clTp.visibility = View.GONE
                        binding.clExpiry.visibility = View.GONE
                        binding.llPlace.visibility = View.GONE
                        binding.llModifyPending.visibility = View.GONE
                        // set IME option to done
                        binding.etComment.imeOptions = EditorInfo.IME_ACTION_DONE
                    }
                    R.id.rPending -> {
                        mMarketState = false
                        binding.rgOrderType.visibility = View.VISIBLE
                        binding.clSl.visibility = View.VISIBLE
                        binding.clTp.visibility = View.VISIBLE
                        binding.clPrice.visibility = View.VISIBLE
                        binding.llBuySell.visibility = View.GONE
                        binding.llPlace.visibility = View.VISIBLE
                        binding.clExpiry.visibility = View.VISIBLE
                        binding.llModifyPending.visibility = View.GONE
                        // set IME option to next
                        binding.etComment.imeOptions = EditorInfo.IME_ACTION_NEXT
                        // Switching to pending shows the place button again, so its buy/sell
                        // restriction must be re-applied.
                        checkBuySellOnly()
                    }
                }
                group?.requestFocus()
            }
            else -> { }
        }
    }

    /**
     * Placing a pending order is allowed only when both the symbol flag and the currency policy
     * flag permit that side. With no policy, the symbol flag alone decides. With no order type
     * checked, the button stays visible.
     */
    private fun checkBuySellOnly() {
        var isBuyOnly = true
        var isSellOnly = true
        val policy = mSymbol.getCurrencyPolicy()
        if (policy != null) {
            isBuyOnly = policy.buyOnly
            isSellOnly = policy.sellOnly
        }
        binding.bPlace.visibility = View.VISIBLE
        when (binding.rgOrderType.checkedRadioButtonId) {
            R.id.rBuyLimit, R.id.rBuyStop -> {
                if (!(mSymbol.buyOnly && isBuyOnly)) {
                    binding.bPlace.visibility = View.GONE
                }
            }
            R.id.rSellLimit, R.id.rSellStop -> {
                if (!(mSymbol.sellOnly && isSellOnly)) {
                    binding.bPlace.visibility = View.GONE
                }
            }
        }
        checkPriceValid()
    }

    /**
     * Buy limit is 1, buy stop is 2, sell limit is 3 and sell stop is 4. With nothing checked, the
     * result falls back to 1.
     */
    private fun getLimitType(): Int {
        val limitType: Int
        when (binding.rgOrderType.checkedRadioButtonId) {
            R.id.rBuyStop -> {
                limitType = 2
            }
            R.id.rSellLimit -> {
                limitType = 3
            }
            R.id.rSellStop -> {
                limitType = 4
            }
            R.id.rBuyLimit -> {
                limitType = 1
            }
            else -> {
                limitType = 1
            }
        }
        return limitType
    }
}
