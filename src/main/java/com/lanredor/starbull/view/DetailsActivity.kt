/*
 * Shows a read-only details screen for one trading symbol. onCreate fills the yes/no and weekday
 * lookup maps. setUpViews then loads the symbol named by the "SymbolId" intent extra, along with
 * its reference symbol and currency policy, and writes formatted values into the bound views. The
 * maps must be filled before setUpViews runs, because it reads them directly and through
 * getWeeklyDayTime. When the language is Arabic, the navigation icon changes and several fields
 * are left-aligned.
 */
package com.lanredor.starbull.view

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.databinding.ActivityDetailsBinding
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DetailsActivity : BaseActivity() {

    /**
     * Stays -1 until setUpViews reads the intent extra, which defaults to 2 when the extra is
     * absent.
     */
    private var mSymbolId = -1
    /**
     * Set in setUpViews, which falls back to a default-constructed Symbol when the id matches
     * nothing, so every binding below still runs.
     */
    private lateinit var mSymbol: Symbol

    /**
     * Maps a symbol flag to the localized yes or no string; onCreate fills it before setUpViews
     * reads it.
     */
    var boolMap: HashMap<Boolean, String> = HashMap()
    /**
     * Keys 7 and 8 repeat Sunday and Monday so a weekly day that getWeeklyDayTime shifts forward
     * past Saturday still finds a name; key -1 repeats Saturday for a Sunday shifted back.
     */
    var dayMap: HashMap<Int, String> = HashMap()

    private lateinit var binding: ActivityDetailsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before the layout is inflated.
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true);
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Both maps must be complete before setUpViews. A missing boolMap key gives setText a
        // null, and a missing dayMap key shows up as the text "null".
        boolMap[true] = getString(R.string.yes)
        boolMap[false] = getString(R.string.no)
        dayMap[0] = getString(R.string.sunday)
        dayMap[1] = getString(R.string.monday)
        dayMap[2] = getString(R.string.tuesday)
        dayMap[3] = getString(R.string.wednesday)
        dayMap[4] = getString(R.string.thursday)
        dayMap[5] = getString(R.string.friday)
        dayMap[6] = getString(R.string.saturday)
        dayMap[7] = getString(R.string.sunday)
        dayMap[8] = getString(R.string.monday)
        dayMap[-1] = getString(R.string.saturday)

        setUpViews()



    }

    private fun setUpViews() {
        // Only the labels change for premium-style commission; the values below are formatted the
        // same way either way.
        if (ServersRepository.currentServer.commissionAsPremium) {
            binding.tvOpenCommLabel.text = getString(R.string.open_premium_no_colon)
            binding.tvClosedComLabel.text = getString(R.string.closed_premium_no_colon)
        }


        // For Arabic, a forward icon replaces the default up arrow.
        if (AppManager.getInstance().currentLanguage().equals("ar", ignoreCase = true)) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }
        mSymbolId = intent.getIntExtra("SymbolId", 2)
        mSymbol = SymbolsRepository.getSymbolById(mSymbolId) ?: Symbol()
        val refSymbol = SymbolsRepository.getSymbolById(mSymbol.referenceCurrencyId)
        // A default policy lets the formatting below run without null checks when the symbol has
        // no policy.
        val currencyPolicy = mSymbol.currencyPolicy ?: CurrencyPolicy()

        binding.toolbarTitle.text = mSymbol.name
        // Three cases: the super-root id shows the "base" label, an unknown reference shows its
        // numeric id as text, and otherwise the reference symbol's name is shown.
        if (mSymbol.referenceCurrencyId == Constants.SUPER_ROOT_CURRENCY_ID) binding.tvRefSymbol.setText(getString(R.string.base)) else if (refSymbol == null) binding.tvRefSymbol.setText("" + mSymbol.referenceCurrencyId) else binding.tvRefSymbol.setText(
            refSymbol.name
        )
        binding.tvSymbolFactor.setText(String.format(Locale.US, "%,.2f", mSymbol.contractSize))
        // Precision comes from validLotsLocation. For example, a value of 2 builds "%,.2f", so
        // 1234.5 shows as "1,234.50". The two limits below use the same pattern.
        binding.tvMinAmountPerDeal.setText(
            String.format(
                Locale.US,
                "%,." + AppManager.getInstance().validLotsLocation + "f",
                currencyPolicy.minimumAmountPerDeal
            )
        )
        binding.tvMaxAmountPerDeal.setText(
            String.format(
                Locale.US,
                "%,." + AppManager.getInstance().validLotsLocation + "f",
                currencyPolicy.maximumAmountPerDeal
            )
        )
        binding.tvMaxQuantity.setText(
            String.format(
                Locale.US,
                "%,." + AppManager.getInstance().validLotsLocation + "f",
                currencyPolicy.maximumQuantity
            )
        )
        // Type id 1 formats the commission as money through AppManager. Any other id shows the raw
        // value with four decimals, so 0.5 becomes "0.5000". The closed and intraday commissions
        // below follow the same rule.
        if (currencyPolicy.openCommissionTypeId == 1) binding.tvOpenCommission.setText(
            ""
                    + AppManager.getInstance().formatMoney(currencyPolicy.openCommissionValue)
        ) else binding.tvOpenCommission.setText(
            String.format(
                Locale.US,
                "%,.4f",
                currencyPolicy.openCommissionValue
            )
        )
        if (currencyPolicy.closedCommissionTypeId == 1) binding.tvClosedCommission.setText(
            ""
                    + AppManager.getInstance().formatMoney(currencyPolicy.closedCommissionValue)
        ) else binding.tvClosedCommission.setText(
            String.format(
                Locale.US,
                "%,.4f",
                currencyPolicy.closedCommissionValue
            )
        )
        binding.tvLimitOffset.setText(String.format(Locale.US, "%,.2f", currencyPolicy.limitOffset))
        binding.tvStopOffset.setText(String.format(Locale.US, "%,.2f", currencyPolicy.stopOffset))
        // decimalDigits is shown as a grouped integer.
        binding.tvPipLocation.setText(String.format(Locale.US, "%,d", mSymbol.decimalDigits))
        if (currencyPolicy.intraDayCommissionTypeId == 1) binding.tvIntraCommission.setText(
            AppManager.getInstance()
                .formatMoney(currencyPolicy.intraDayCommissionValue)
        ) else binding.tvIntraCommission.setText(
            String.format(
                Locale.US,
                "%,.4f",
                currencyPolicy.intraDayCommissionValue
            )
        )


        // Type id 2 marks the margin as a percentage, so 12.5 shows as "12.5000%". Any other id
        // shows the bare number.
        if (currencyPolicy.requiredMarginTypeId == 2) binding.tvRequiredMargin.setText(
            ""
                    + String.format(Locale.US, "%,.4f", currencyPolicy.requiredMargin) + "%"
        ) else binding.tvRequiredMargin.setText(String.format(Locale.US, "%,.4f", currencyPolicy.requiredMargin))
        // Flags are turned into localized yes or no text through boolMap.
        binding.tvAutoCancelEntry.setText(boolMap[mSymbol.autoCancelEntryOrders])
        binding.tvAutoCancelSltp.setText(boolMap[mSymbol.autoCancelSltpOrders])
        binding.tvCloseAll.setText(boolMap[mSymbol.closeCancelAllOnExpiry])
        // Open and close days are shifted into local time by getWeeklyDayTime before display.
        binding.tvWeeklyOpenDay.setText(
            getWeeklyDayTime(
                mSymbol.openDay,
                mSymbol.openTime
            )
        )
        binding.tvWeeklyCloseDay.setText(
            getWeeklyDayTime(
                mSymbol.closeDay,
                mSymbol.closeTime
            )
        )

        // Each daily close window has from and to strings parsed as HH:mm:ss. Each string is
        // parsed twice: once for the null check and once for formatting.
        val format = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        try {

            binding.tvCloseTime1.text = String.format(
                Locale.US,
                getString(R.string.close_time_format),
                if (format.parse(mSymbol.dailyCloseTimeFrom1) == null) null else AppManager.getInstance()
                    .formatSystemDateTime(
                        format.parse(
                            mSymbol.dailyCloseTimeFrom1
                        ), 1, 2, true
                    ), if (format.parse(mSymbol.dailyCloseTimeTo1) == null) null else AppManager.getInstance()
                    .formatSystemDateTime(
                        format.parse(
                            mSymbol.dailyCloseTimeTo1
                        ), 1, 2, true
                    )

            )
            binding.tvCloseTime2.text = String.format(
                Locale.US,
                getString(R.string.close_time_format),
                if (format.parse(mSymbol.dailyCloseTimeFrom2) == null) null else AppManager.getInstance()
                    .formatSystemDateTime(
                        format.parse(
                            mSymbol.dailyCloseTimeFrom2
                        ), 1, 2, true
                    ), if (format.parse(mSymbol.dailyCloseTimeTo2) == null) null else AppManager.getInstance()
                    .formatSystemDateTime(
                        format.parse(
                            mSymbol.dailyCloseTimeTo2
                        ), 1, 2, true
                    )

            )
            binding.tvCloseTime3.text = String.format(
                Locale.US,
                getString(R.string.close_time_format),
                if (format.parse(mSymbol.dailyCloseTimeFrom3) == null) null else AppManager.getInstance()
                    .formatSystemDateTime(
                        format.parse(
                            mSymbol.dailyCloseTimeFrom3
                        ), 1, 2, true
                    ), if (format.parse(mSymbol.dailyCloseTimeTo3) == null) null else AppManager.getInstance()
                    .formatSystemDateTime(
                        format.parse(
                            mSymbol.dailyCloseTimeTo3
                        ), 1, 2, true
                    )

            )
        } catch (e: ParseException) {
            // One ParseException skips every remaining close-time row in this block, leaving those
            // views with their layout text.
            e.printStackTrace()
        }
        // Stays empty if the expiry date does not parse as yyyy-MM-dd.
        var dateString = ""
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        try {
            dateString = AppManager.getInstance()
                .formatSystemDateTime(dateFormat.parse(mSymbol.expiryDate), 3, 1, true)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        binding.tvExpiryDate.text = dateString
        // Any expiry string containing "9999" replaces the formatted date with "N/A".
        if (mSymbol.expiryDate.contains("9999")) {
            binding.tvExpiryDate.setText("N/A")
        }

        if (AppManager.getInstance().currentLanguage().equals("ar", ignoreCase = true)) {
            binding.tvExpiryDate.gravity = Gravity.LEFT
        }


        binding.tvDescription.setText(mSymbol.description)

        // Spread
        if (currencyPolicy.spreadTypeId == 1) {
            // Spread type 1 shows the fixed spread value and type 2 shows a source label. Any
            // other id leaves the layout text unchanged.
            binding.tvSpread.text = currencyPolicy.spread.toString()
        } else if (currencyPolicy.spreadTypeId == 2) {
            binding.tvSpread.text = getString(R.string.details_source)
        }

        if (ATraderApp.prefs.pull(Constants.SELECTED_LANGUAGE, "en")
                .equals("ar", ignoreCase = true)
        ) {
            binding.tvRefSymbol.gravity = Gravity.LEFT
            binding.tvSpread.gravity = Gravity.LEFT
        }
    }

    /**
     * Returns the dayMap name, a space and the formatted time. A time shorter than two characters
     * returns an empty string with no day name. The first two characters are the server hour, and
     * adding the local minus server GMT offset decides the day shift. For example, hour 22 with
     * offsets 3 and 0 gives 25, so day 5 becomes 6.
     */
    fun getWeeklyDayTime(day: Int, time: String): String {
        var day = day
        var dateString = ""
        if (time.length < 2) {
            return dateString
        }

        // toInt throws NumberFormatException if the first two characters are not digits; this call
        // is outside the try block.
        val hourServer = time.substring(0, 2).toInt()
        val hour =
            hourServer.toDouble() + (AppManager.getInstance().gmtOffSet - AppManager.getInstance().serverGmtOffset)
        if (hour >= 24) {
            ++day
        } else if (hour < 0) {
            --day
        }
        // The time text itself is formatted from the unshifted string; only the day index moves.
        val format = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        try {
            val date: Date? = format.parse(time)
            if (date != null) {
                dateString = AppManager.getInstance()
                    .formatSystemDateTime(date, 1, 2, true)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }



        // A day outside dayMap's keys yields "null". A failed time parse leaves only the day name
        // followed by a trailing space.
        return dayMap[day].toString() + " " + dateString
    }


    /**
     * The toolbar home (up) button closes the screen; other items go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
