/*
 * Runs the trade ticket screen for one symbol: market buys and sells, placing or editing pending
 * orders, closing a position fully or against an opposite one, and setting SL/TP. The ActionType
 * from the intent decides in onResume which fill method lays out the form, and later selects the
 * validation rules and the request that onClick builds. Text watchers and radio listeners feed
 * checkAmountValid and checkPriceValid, which enable or grey out the buttons. Requests go through
 * TradesRepository callbacks that close the screen on an empty reply. Quote pushes observed from
 * JedisClient between onResume and onPause redraw prices through setContent.
 */
package com.lanredor.starbull.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.ChangeStatus
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.LimitType
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.CurrencyPolicyRepository
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import com.lanredor.starbull.utils.UtilsGeneral
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec
import com.skydoves.balloon.createBalloon
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.TimeZone
import kotlin.math.pow
import org.json.JSONObject

/**
 * One instance is the listener for both radio groups, every button and the quote feed.
 * onCheckedChanged and onClick branch on view ids, and update() receives every JedisClient
 * notification while the screen is registered.
 */
class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Inflated in onCreate; every other method reads views through it, so none of them may run
     * before onCreate.
     */
    private lateinit var binding: ActivityDoTradeBinding

    /**
     * Ticket of the position or order being acted on. onCreate reads it from the TicketId extra
     * (default 1 when absent), while fillPending and fillManage replace it with the OrderId extra
     * (default 0).
     */
    private var mTicketId = 0L

    /**
     * Selects the layout in onResume, the bounds applied by checkAmountValid and checkPriceValid,
     * the request built in onClick and the ranges shown by the help icons.
     */
    private var mActionType = ActionType.NEW_TRADE

    private var clickedBtn: View? = null

    /**
     * Id of the selected symbol: taken from the SymbolId extra (default 2), then replaced by
     * setScriptAndPolicy with the id of whatever name the symbol field holds. It keys the currency
     * policy lookup and the position filter in onResume.
     */
    private var mSymbolId = 0

    // Flag indicating whether it is a managed order.
    private var isManagedOrder = false
    private var mTradeType = 0

    /**
     * The value 1 or 2 picks the SL/TP side rules for MANAGE_POSITION and UPDATE_SLTP, and
     * setSpinner compares it with posType so that only positions with a different posType are
     * offered for hedging.
     */
    private var mBuySellType = 0 //0: N/A, 1: Buy, 2: Sell

    /**
     * Amount passed in by the caller. The hedge spinner caps the amount field at the smaller of
     * this and the hedge amount, and the close-by-hedge click replaces it with the typed amount.
     */
    private var mAmount = 0.0

    /**
     * Symbol whose quotes, digits and policy drive every price check. Set in onCreate from the
     * intent, then by setScriptAndPolicy, with a default Symbol() when no symbol matches.
     */
    private lateinit var mSymbol: Symbol

    /**
     * Entry price parsed from the price field during SL/TP validation and in the SL/TP help icons;
     * the offsets are measured from it.
     */
    private var mAtPrice = 0.0
    /**
     * Holds "N/A" or an empty string while no partner is chosen; checkAmountValid and onClick test
     * for both before calling toLong on it.
     */
    private var mHedgeTicketID: String = "0" //ticket id of the position used for close by hedge
    /**
     * Amount parsed from the chosen spinner entry. It starts at 0.0 and keeps its last value when
     * "N/A" is chosen again.
     */
    private var mHedgeAmount = 0.0

    /**
     * Policy for mSymbolId from CurrencyPolicyRepository. When it is null, the validators, the
     * focus pre-fill and the help icons show the one-time notice and stop, leaving button states
     * as they were.
     */
    private var currencyPolicy: CurrencyPolicy? = null

    /**
     * Last amount read by onClick for a submit; for close by hedge it is the capped amount that is
     * sent.
     */
    private var amount = 0.0
    /**
     * Makes showAlertNoPolicy show its toast at most once per activity instance, however often
     * validation meets a missing policy.
     */
    private var isToastShowed = false
    /**
     * Quote captured in onClick for a market deal or a close. Opening uses the ask for buy and the
     * bid for sell; closing uses the reverse.
     */
    private var lastPrice = 0.0
    /**
     * Position for mTicketId, looked up in fillMarket and again on the close and modify clicks;
     * setCloseBtnTitle builds its detailed text only while this is non-null.
     */
    private var position: Trade? = null
    /**
     * symbol1 of the position being closed; its live bid or ask becomes the closing price shown in
     * the close button title.
     */
    private var symbol: Symbol? = null
    /**
     * Last parsed SL value. checkPriceValid sets it while validating, and onClick sets it before
     * building forms; in the modify paths 0.0 stands for no SL.
     */
    private var sl: Double? = null
    /**
     * Same as sl, for the TP field.
     */
    private var tp: Double? = null
    private var mMarketState = true
    private lateinit var type: String

    /**
     * Reads the intent extras into fields, prepares the symbol selector, then wires every
     * listener. The per-action layout is left to onResume, so it is applied again each time the
     * screen returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityDoTradeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Extras are read only when the intent carries any. Defaults are action 0 through
        // ActionType.from, amount 0.0, symbol id 2, side 1, ticket 1 and not managed.
        intent.extras?.let {
            mActionType = ActionType.from(intent.getIntExtra("ActionType", 0))
            mAmount = intent.getDoubleExtra("Amount", 0.0)
            mSymbolId = intent.getIntExtra("SymbolId", 2)
            mTradeType = intent.getIntExtra("TradeType", 0)
            mBuySellType = intent.getIntExtra("BuySell", 1)
            mTicketId = intent.getLongExtra("TicketId", 1)
            isManagedOrder = intent.getBooleanExtra("IsManagedOrder", false)
            binding.atvSymbol.setText(intent.getStringExtra("SymbolName"))

            // An unknown id gives a blank Symbol() so that later reads find an initialized value;
            // the policy is looked up by the same id.
            mSymbol = SymbolsRepository.getSymbolById(mSymbolId) ?: Symbol()
            currencyPolicy = CurrencyPolicyRepository.getCurrencyPolicyById(mSymbolId)
            // Needs mSymbol already set, because the selector's initial text comes from
            // mSymbol.name unless mSymbolId is 0.
            setupScriptField()
        }

        // Both groups share onCheckedChanged, which tells them apart by group id.
        binding.rgTradeType.setOnCheckedChangeListener(this)
        binding.rgOrderType.setOnCheckedChangeListener(this)

        // All buttons, help icons and the expiry controls go to the single onClick, which switches
        // on the view id.
        binding.bBuy.setOnClickListener(this)
        binding.bSell.setOnClickListener(this)
        binding.bClose.setOnClickListener(this)
        binding.bCloseByHedge.setOnClickListener(this)
        binding.bPlace.setOnClickListener(this)

        // Listens for the hedge partner chosen from the entries setSpinner builds; each choice
        // updates the partner ticket, its amount and the amount field.
        binding.spTicketSelect.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Entries look like "...: <ticket> (..., <amount>)"
                var item = parent?.getItemAtPosition(position).toString()
                // "N/A" and an empty entry are stored as they are, so later checks see that no
                // partner is chosen.
                if (item.equals("N/A", ignoreCase = true) || item.equals("", ignoreCase = true)) {
                    mHedgeTicketID = item
                } else {
                    mHedgeTicketID = item.substring(item.indexOf(":") + 2, item.indexOf("(")).trim { it <= ' ' }
                    val hedgeAmountText = item.substring(item.indexOf(",") + 2, item.indexOf(")"))
                    mHedgeAmount = hedgeAmountText.trim { it <= ' ' }.toDouble()
                }
                if (!item.equals("N/A", ignoreCase = true) && !item.equals("", ignoreCase = true)) {
                    Toast.makeText(ATraderApp.currentActivity(), "Selected: $item", Toast.LENGTH_LONG).show()
                }
                // Caps the amount at the smaller of the two values: a passed-in 1.00 with a 0.50
                // hedge gives 0.50, formatted with validLotsLocation decimals. If "N/A" is chosen
                // before any partner, the hedge amount is still 0.0, giving 0.00.
                val maxAllowedLots = if (mAmount > mHedgeAmount) mHedgeAmount else mAmount
                binding.etAmount.setText(String.format(Locale.US,"%."+AppManager.getInstance().validLotsLocation+"f", maxAllowedLots))

                // setText already fires the amount watcher, so this repeats the same check.
                checkAmountValid()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        binding.bModifyMarket.setOnClickListener(this)
        binding.bModifyPending.setOnClickListener(this)
        binding.bAmountQuestion.setOnClickListener(this)
        binding.bSLQuestion.setOnClickListener(this)
        binding.bTPQuestion.setOnClickListener(this)
        binding.bPriceQuestion.setOnClickListener(this)
        // The expiry is picked, not typed. The field is made unfocusable with no input type, and a
        // tap reaches onClick, which opens the date picker; bExpiryDate clears it.
        binding.bExpiryDate.setOnClickListener(this)
        binding.etExpiry.setOnClickListener(this)
        binding.etExpiry.isFocusable = false
        binding.etExpiry.isFocusableInTouchMode = false
        binding.etExpiry.inputType = InputType.TYPE_NULL

        // Every amount edit re-runs checkAmountValid, which enables or greys the buy, sell, close
        // and hedge buttons.
        binding.etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                checkAmountValid()

                // In close mode the button title is rebuilt; its figures come from the stored
                // position, not from the typed amount.
                if (mActionType == ActionType.CLOSE_POSITION) {
                    setCloseBtnTitle()
                }
            }

            override fun afterTextChanged(charSequence: Editable?) {}
        })
        // Price, SL and TP edits all go through checkPriceValid, which also calls
        // checkAmountValid, so any edit re-evaluates every button.
        binding.etAtPrice.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                checkPriceValid()
            }

            override fun afterTextChanged(charSequence: Editable?) {}
        })
        binding.etSl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                checkPriceValid()
            }

            override fun afterTextChanged(charSequence: Editable?) {}
        })
        binding.etTp.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                checkPriceValid()
            }

            override fun afterTextChanged(charSequence: Editable?) {}
        })

        // Adds focus, click and touch handling that fills empty fields with default values derived
        // from the policy and the quotes.
        registerEditText(binding.etAmount)
        registerEditText(binding.etAtPrice)
        registerEditText(binding.etSl)
        registerEditText(binding.etTp)
    }

    /**
     * Resets the form and lays it out for mActionType each time the screen comes to the front.
     * Observer registration here is paired with deleteObserver in onPause, so quote pushes reach
     * update() only while the screen is in front.
     */
    override fun onResume() {
        super.onResume()
        JedisClient.addObserver(this)
        // Each resume puts the policy minimum back into the amount field; fillMarket, fillPending
        // and fillManage then overwrite it for their actions.
        binding.etAmount.setText(String.format(Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f", currencyPolicy?.minimumAmountPerDeal))
        val trades = TradesRepository.mPositions
                .filter { x -> x.posCurrencyId == mSymbolId }
        // With this server setting on, stop orders are hidden only while the user holds no
        // position in this symbol.
        if (ATraderApp.prefs.pull(Constants.SELECTED_SERVER_HideBuyStopSellStop, false)
            && trades.isEmpty()
        ) {
            binding.rBuyStop.visibility = View.GONE
            binding.rSellStop.visibility = View.GONE
        }

        // Either the server's commission-as-premium mode or a physical user relabels the bid and
        // ask captions as sell and buy.
        if (ServersRepository.currentServer.commissionAsPremium) {
            binding.tvBid.text = getString(R.string.sell)
            binding.tvAsk.text = getString(R.string.buy)
        }

        if (AppManager.getInstance().currentUser().isPhysical()) {
            binding.tvBid.text = getString(R.string.sell)
            binding.tvAsk.text = getString(R.string.buy)
        }

        // Buy controls stay visible only when both the symbol's buyOnly and the policy's buyOnly
        // are true, and the sell side works the same way. A symbol without a policy counts as true
        // on both sides.
        var buyOnly: Boolean
        var sellOnly = true

        val symbolPolicy = mSymbol.currencyPolicy
        if (symbolPolicy == null) {
            buyOnly = true
            sellOnly = true
        } else {
            buyOnly = symbolPolicy.buyOnly
            sellOnly = symbolPolicy.sellOnly
        }

        if (!mSymbol.buyOnly || !buyOnly) {
            binding.bBuy.visibility = View.GONE
            binding.rBuyStop.visibility = View.GONE
            binding.rBuyLimit.visibility = View.GONE
            // With the buy options gone, sell limit becomes the checked pending type, which also
            // fires onCheckedChanged.
            binding.rSellLimit.isChecked = true
        }

        if (!mSymbol.sellOnly || !sellOnly) {
            binding.bSell.visibility = View.GONE
            binding.rSellStop.visibility = View.GONE
            binding.rSellLimit.visibility = View.GONE
        }

        // Physical users can sell only when getMaxSellAmount finds a buy net deal for this symbol.
        if (AppManager.getInstance().currentUser().isPhysical()) {
            if (getMaxSellAmount(mSymbol).isEmpty()) {
                binding.bSell.visibility = View.GONE
                binding.rSellStop.visibility = View.GONE
                binding.rSellLimit.visibility = View.GONE
            }
        }
        // Baseline for a market ticket: the buy/sell row is shown and the pending fields are
        // hidden. The action branch below then changes this layout.
        binding.llBuySell.visibility = View.VISIBLE
        binding.clPrice.visibility = View.GONE

        binding.clSl.visibility = View.GONE
        binding.clTp.visibility = View.GONE
        binding.clExpiry.visibility = View.GONE
        binding.llPlace.visibility = View.GONE

        // NEW_TRADE hides the order type group until the Pending radio shows it; CLOSE_BY_HEDGE
        // and any other unlisted action go to fillMarket.
        when (mActionType) {
            ActionType.NEW_TRADE -> binding.rgOrderType.visibility = View.GONE
            ActionType.CLOSE_POSITION, ActionType.MANAGE_POSITION -> fillMarket()
            ActionType.UPDATE_ENTRY -> fillPending()
            ActionType.UPDATE_SLTP -> fillManage()
            else -> {
                fillMarket()
            }
        }

        // Draws the current quotes and re-runs validation with the layout just chosen.
        setContent()

        //hide the comment layout on root click
        binding.root.setOnClickListener {
            binding.layoutComment.visibility = View.GONE
        }
        setEditTextImeOptions()
        setPhysicalStyle()
    }

    /**
     * Builds the symbol selector from symbols with currencyTypeId 1, picks the initial entry, and
     * applies a picked name, or the typed text when focus leaves the field, through
     * setScriptAndPolicy. At least one symbol must pass the filter, since symbols[0] is read.
     */
    private fun setupScriptField() {
        binding.atvSymbol.setOnClickListener { binding.atvSymbol.showDropDown() }
        binding.atvSymbol.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.atvSymbol.showDropDown()
            } else {
                // Typed text is applied on focus loss even when it names no symbol, which sets a
                // blank Symbol() and usually no policy.
                setScriptAndPolicy(binding.atvSymbol.text.toString())
            }
        }
        val symbols = SymbolsRepository.getSymbolsList()
                .filter { x -> x.currencyTypeId == 1 }
                .map { it.name }
        val adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_1, symbols)
        binding.atvSymbol.setAdapter(adapter)
        // Id 0, and a name missing from the list, both fall back to the first entry.
        if (mSymbolId == 0) {
            binding.atvSymbol.setText(symbols[0])
        } else {
            val index = symbols.indexOf(mSymbol.name)
            if (index < 0) {
                binding.atvSymbol.setText(symbols[0])
            } else {
                binding.atvSymbol.setText(symbols[index])
            }
        }
        // Applies the initial text at once, so mSymbol and currencyPolicy are replaced by the
        // lookup by name before onResume runs.
        setScriptAndPolicy(binding.atvSymbol.text.toString())

        binding.atvSymbol.onItemClickListener =
                AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, _: Int, _: Long ->
                    setScriptAndPolicy(binding.atvSymbol.text.toString())
                }

        // Only new trades may change the symbol; the other actions work on an existing ticket.
        if (mActionType != ActionType.NEW_TRADE) {
            binding.atvSymbol.isEnabled = false
        }
    }


    /**
     * Makes the named symbol current. An unknown name gives a blank Symbol(), the policy is
     * reloaded for its id, a missing policy raises the one-time notice, the quotes are redrawn and
     * the amount is reset to the new minimum.
     */
    private fun setScriptAndPolicy(name: String) {
        var symbolByName: Symbol? = SymbolsRepository.getSymbolByName(name)
        if (symbolByName == null) {
            symbolByName = Symbol()
        }

        mSymbol = symbolByName
        mSymbolId = symbolByName.id

        currencyPolicy = CurrencyPolicyRepository.getCurrencyPolicyById(mSymbolId)
        if (currencyPolicy == null) {
            showAlertNoPolicy()
        }

        // run to get all data to show
        setContent()
        binding.etAmount.setText(
                String.format(Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f", currencyPolicy?.minimumAmountPerDeal)
        )
    }

    /**
     * Stops quote updates while the screen is not in front; onResume registers again.
     */
    override fun onPause() {
        super.onPause()
        JedisClient.deleteObserver(this)
    }

    /**
     * Relabels the form for physical users with quantity wording and stop and target price
     * captions. For new trades it also shows the most the user can buy and, when a buy net deal
     * exists, sell. Other users get the trade amount caption with both limits hidden. setContent
     * calls this method, so it runs again on each quote update.
     */
    private fun setPhysicalStyle() {
        if (AppManager.getInstance().currentUser().isPhysical) {
            binding.tvAmount.text = getString(R.string.quantity)
            if (mActionType == ActionType.NEW_TRADE) {
                binding.tvMaxAmount.visibility = View.VISIBLE
                binding.tvMaxAmount.text = getString(
                    R.string.max_quantity,
                    getMaxBuyAmount(mSymbol),
                    mSymbol.name
                )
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
    /**
     * Lays out the position actions. Close and hedge take the amount from the Amount extra, while
     * manage takes the position's remaining amount. Close shows the close button titled from the
     * position, manage shows SL, TP and expiry and marks the order as managed, and hedge shows the
     * partner spinner.
     */
    private fun fillMarket() {
        binding.rgTradeType.visibility = View.GONE
        binding.rgOrderType.visibility = View.GONE
        binding.llBuySell.visibility = View.GONE
        binding.clPrice.visibility = View.GONE
        binding.llPlace.visibility = View.GONE
        val extras = intent.extras
        // May be null when the ticket is unknown; the later uses in this method go through safe
        // calls.
        position = TradesRepository.getPositionById(mTicketId)
        if (mActionType == ActionType.CLOSE_POSITION || mActionType == ActionType.CLOSE_BY_HEDGE) {
            binding.etAmount.setText(
                String.format(
                    Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f",
                    extras?.getDouble("Amount")
                )
            )
        } else if (mActionType == ActionType.MANAGE_POSITION) {
            // remainingAmount is put into the field as the position holds it, without lot
            // formatting.
            binding.etAmount.setText(position?.remainingAmount)
        }
        if (mActionType == ActionType.CLOSE_POSITION) {
            binding.clSl.visibility = View.GONE
            binding.clTp.visibility = View.GONE
            binding.llClose.visibility = View.VISIBLE
            symbol = position?.symbol1
            setCloseBtnTitle()
        } else if (mActionType == ActionType.MANAGE_POSITION) {
            // Turning this on makes checkPriceValid skip the entry price rules and require at
            // least one of SL and TP.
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
        // Re-checks the amount just filled so the buttons match it.
        checkAmountValid()
    }

    /**
     * Lays out the editing of a pending order. The fields are filled from the OrderId, BuySell,
     * Amount, OpenPrice, SL and TP extras, with the expiry and comment taken from the stored order
     * when one is found. An SL or TP of 0.0 shows as an empty field.
     */
    private fun fillPending() {
        // Disabling the group does not disable its buttons, so each radio is disabled separately
        // below, after the matching type is checked.
        binding.rgOrderType.isEnabled = false
        binding.llBuySell.visibility = View.GONE
        binding.clPrice.visibility = View.VISIBLE
        binding.clSl.visibility = View.VISIBLE
        binding.clTp.visibility = View.VISIBLE
        binding.clExpiry.visibility = View.VISIBLE
        binding.llPlace.visibility = View.GONE
        binding.llModifyPending.visibility = View.VISIBLE
        binding.rgTradeType.visibility = View.GONE
        mTicketId = intent.getLongExtra("OrderId", 0)
        val orderType = intent.getIntExtra("BuySell", 1)
        val amount = intent.getDoubleExtra("Amount", 0.0)
        val openPrice = intent.getDoubleExtra("OpenPrice", 0.0)
        var trade = TradesRepository.getPendingOrderById(mTicketId)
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
                Locale.US, "%." + mSymbol.decimalDigits + "f",
                openPrice
            )
        )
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
        // Checking a radio fires onCheckedChanged, which runs checkBuySellOnly and then
        // checkPriceValid for that order type.
        if (orderType == LimitType.BUY_LIMIT.value) {
            binding.rBuyLimit.isChecked = true
        } else if (orderType == LimitType.BUY_STOP.value) {
            binding.rBuyStop.isChecked = true
        } else if (orderType == LimitType.SELL_LIMIT.value) {
            binding.rSellLimit.isChecked = true
        } else if (orderType == LimitType.SELL_STOP.value) {
            binding.rSellStop.isChecked = true
        }
        binding.rBuyLimit.isEnabled = false
        binding.rBuyStop.isEnabled = false
        binding.rSellLimit.isEnabled = false
        binding.rSellStop.isEnabled = false
        // Validation is skipped without a policy, since checkPriceValid would only show the
        // notice.
        if (currencyPolicy != null) {
            checkPriceValid()
        }
    }

    /**
     * Lays out the editing of an SL/TP order on a position. It works like fillPending, but the
     * stored order comes from getSltpById and the price field stays hidden. The bModifyPending
     * click then picks its request form by isManagedOrder.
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
        val trade =
            TradesRepository.getSltpById(mTicketId) ?: Trade()
        binding.etExpiry.setText(trade.expiryDate)
        binding.etComment.setText(trade.orderComment)
        val limitType = intent.getIntExtra("BuySell", 1)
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
                "%." + mSymbol.decimalDigits + "f",
                intent.getDoubleExtra("OpenPrice", 0.0)
            )
        )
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
        binding.rBuyLimit.isEnabled = false
        binding.rBuyStop.isEnabled = false
        binding.rSellLimit.isEnabled = false
        binding.rSellStop.isEnabled = false
        checkPriceValid()
    }

    /**
     * Renders bid and ask with the symbol's decimal digits and colours each side by its last
     * change, using blue when a side is unchanged. It then refreshes the close title when the
     * button is shown, re-runs validation and relabels for physical users. update() calls it on
     * each quote push, so the checks follow the moving prices.
     */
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

        if (mSymbol.bidChangeStatus == ChangeStatus.NO_CHANGE)
            binding.llBidBG.setBackgroundColor(getColor(R.color.color_blue_700))
        if (mSymbol.askChangeStatus == ChangeStatus.NO_CHANGE)
            binding.llAskBG.setBackgroundColor(getColor(R.color.color_blue_700))
        // The visibility check keeps the title from being rebuilt for layouts that do not show the
        // close button.
        if (binding.bClose.visibility == View.VISIBLE)
            setCloseBtnTitle()
        if (currencyPolicy != null)
            checkPriceValid()
        setPhysicalStyle()
    }

    /**
     * Starts from the plain close caption. When a position is known, it fills the
     * close_button_title template with the position's type, amount, closing price and profit or
     * loss. A buy position closes at the bid of symbol and a sell position at its ask.
     */
    private fun setCloseBtnTitle() {
        val formatter = DecimalFormat("#,###.00")
        binding.bClose.text = getString(R.string.trade_close)

        position?.let {
            val amount = String.format(
                Locale.US,
                "%." + AppManager.instance.validLotsLocation + "f",
                it.amount
            )
            val closePrice = String.format(
                Locale.US,
                "%." + it.symbol1.decimalDigits + "f",
                if (it.posType == PosType.BUY.value) symbol?.bidWithSpread else symbol?.askWithSpread
            )
            // A pl of exactly 0 gets the loss label.
            val plLabel: String = if(it.pl > 0.0)
                ATraderApp.appContext.getString(R.string.profit)
            else
                ATraderApp.appContext.getString(R.string.loss)

            // Values strictly between -1 and 1 go through formatMoney; others use the #,###.00
            // pattern, so 1234.5 shows as 1,234.50 and -12.3 as -12.30.
            val formattedPl = if(it.pl > -1 && it.pl < 1) {
                AppManager.instance.formatMoney(it.pl)
            } else {
                formatter.format(it.pl)
            }
            val text = ATraderApp.appContext.getString(R.string.close_button_title,
                it.positionType, amount, closePrice, plLabel, formattedPl)
            binding.bClose.text = text
        }
    }

    /**
     * Fills the hedge spinner with "N/A" first, then with each position other than mTicketId whose
     * posType differs from mBuySellType. With a SymbolName extra, only positions whose symbol
     * names contain it, ignoring case, are listed. The adapter is set only when positions exist,
     * so with none the spinner gets no entries.
     */
    private fun setSpinner() {
        val positions = TradesRepository.mPositions
        var strName = ""
        var spinnerArray = arrayListOf("N/A")
        if (intent.extras != null) {
            strName = intent.extras?.getString("SymbolName") ?: ""
        }
        if (positions.isNotEmpty()) {
            for (item in positions) {
                // The negated test reads: list the position when no name is given, or when its
                // symbol name contains the given one.
                if ((strName.isNotEmpty() && !item.symbol1.name.lowercase(Locale.getDefault())
                        .contains(strName.lowercase(Locale.getDefault()))).not()
                ) {
                    val ticketId = item.ticketID
                    val strAmount = AppManager.getInstance().formatAmount(item.amount)
                    val strTransaction =
                        if (item.posType == PosType.BUY.value) "BUY" else if (item.posType == PosType.SELL.value) "SELL" else ""
                    if (mTicketId != ticketId && mBuySellType != item.posType) {
                        // The spinner listener parses this text layout back into a ticket and an
                        // amount.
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
     * Validates the typed amount for the current action and returns the result. It either enables
     * the buy, sell, close and hedge buttons with their colours or greys them all. Empty text and
     * a lone "." fail at once; a missing policy fails with the notice and leaves the buttons
     * untouched.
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
        getLimitType()
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return false
        }
        val extras = intent.extras ?: Bundle()
        var amountValid = true;
        try {
            val pos = TradesRepository.getPositionById(mTicketId) ?: Trade()

            // Hedge needs a chosen partner, and the amount only has to reach the policy minimum.
            if (mActionType == ActionType.CLOSE_BY_HEDGE) {
                // Hedge
                amountValid = if (mHedgeTicketID.isEmpty() || mHedgeTicketID.equals(
                        "N/A",
                        true
                    )
                ) {
                    false
                } else {
                    val currentPosition = TradesRepository.getPositionById(mTicketId)!!
                    val hedgePosition =
                        TradesRepository.getPositionById(mHedgeTicketID.toLong())!!
                    remainingAmount =
                        if (currentPosition.amount > hedgePosition.amount) currentPosition.amount else hedgePosition.amount
                    (currencyPolicy!!.minimumAmountPerDeal <= amountText.toDouble())
                }
            } else {
                // New trades and pending edits must stay between the policy minimum and maximum,
                // both inclusive.
                if (mActionType == ActionType.NEW_TRADE || mActionType == ActionType.UPDATE_ENTRY) {
                    amountValid =
                        (currencyPolicy!!.minimumAmountPerDeal <= amountText.toDouble() && (amountText.toDouble() <= (currencyPolicy!!.maximumAmountPerDeal)))
                } else {
                    // A close may not exceed the position's posAmount, and a manage may not exceed
                    // its remainingAmount.
                    if (mActionType == ActionType.CLOSE_POSITION) {
                        remainingAmount = pos.posAmount
                        amountValid =
                            (currencyPolicy!!.minimumAmountPerDeal <= amountText.toDouble() && (amountText.toDouble() <= remainingAmount))
                    } else if (mActionType == ActionType.MANAGE_POSITION) {
                        remainingAmount = pos.remainingAmount.toDouble()
                        amountValid =
                            (currencyPolicy!!.minimumAmountPerDeal <= amountText.toDouble() && (amountText.toDouble() <= remainingAmount))
                    } else {
                        // The remaining actions edit an SL/TP order. The bound is the parent's
                        // remaining amount plus the order's own amount, so 0.30 left plus 0.20 on
                        // the order allows up to 0.50. getSltpById must find the order, otherwise
                        // the !! throws and the catch below marks the amount invalid.
                        val sltpOrder = TradesRepository.getSltpById(mTicketId)!!
                        val parentPosition = TradesRepository.getPositionById(sltpOrder.posTicketID)
                        if (parentPosition != null) {
                            remainingAmount =
                                parentPosition.remainingAmount.toDouble() + sltpOrder.orderAmount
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
            // A non-numeric amount or a missing record lands here and counts as invalid.
            Log.e("error", e.toString())
            amountValid = false;
        }
        if (amountValid) {
            // The amount must be a multiple of the minimum amount per deal
            val lotScale = 10.0.pow(
                AppManager.getInstance().validLotsLocation.toDouble()
            )
            // Step check, reached only after the parse above succeeded. With validLotsLocation 2
            // the scale is 100: 0.35 becomes 35 and a 0.05 minimum becomes 5, and 35 % 5 is 0, so
            // it passes; 0.37 gives 37 and fails. Rounding to whole units keeps double error out
            // of the remainder, and a minimum that rounds to 0 skips the check.
            val amountDivisor =
                Math.round(amountText.toDouble() * lotScale)
            val minAmountDivisor:Long =
                Math.round(currencyPolicy!!.minimumAmountPerDeal * lotScale)
            if (minAmountDivisor != 0L) {
                amountValid = (amountDivisor % minAmountDivisor == 0L)
            }
        }
        // A valid amount turns all four buttons on with their own colours, including those hidden
        // in the current layout.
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

    // Checks the entered price, stop loss and take profit against the current symbol
    // quotes and policy, then enables or disables submission.
    private fun checkPriceValid() {
        // A minus sign anywhere in the price disables submission before any other check.
        val strInput: String = binding.etAtPrice.text.toString()
        if (strInput.contains("-")) {
            disableSubmit()
            return
        }
        // An empty field or a lone "." counts as price 0.0, which fails every rule that needs a
        // positive price.
        val priceInput = if (strInput.isNotEmpty() && !strInput.equals(".", ignoreCase = true)) {
            strInput.toDouble()
        } else {
            0.0
        }

        val orderType = getLimitType()
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return
        }
        // lot is a fixed zero, used as the lower bound in the positivity tests.
        val lot = 0.0
        val stopRange: Double
        val limitOffsetTypeId = currencyPolicy!!.limitOffsetTypeId
        val stopOffsetTypeId = currencyPolicy!!.stopOffsetTypeId
        var atPriceValid: Boolean
        // Offsets are in symbol points: dividing by 10 to the power of decimalDigits turns them
        // into a price. With limitOffset 20 and 5 digits that is 0.00020, so at an ask of 1.10050
        // a buy limit must be below 1.10030. The offsets come from mSymbol.currencyPolicy while
        // the type ids come from currencyPolicy, so both must be present.
        if (!isManagedOrder) {
            if (orderType == LimitType.BUY_LIMIT.value) {
                atPriceValid = if (lot < priceInput) {
                    val ask: Double = mSymbol.askWithSpread
                    priceInput < ask - mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                } else {
                    false
                }
                // With type id 2 the day's low replaces the ask as the base; each order type below
                // switches to the low or high in the same way.
                if (limitOffsetTypeId == 2) {
                    atPriceValid = if (lot < priceInput) {
                        val low = mSymbol.low
                        priceInput < low - mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    } else {
                        false
                    }
                }
            } else if (orderType == LimitType.BUY_STOP.value) {
                // Buy stops must be above the ask plus the stop offset, sell limits above the bid
                // plus the limit offset, and sell stops below the bid minus the stop offset while
                // staying positive.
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
                // Any other order type passes.
                atPriceValid = true
            }
        } else {
            // Managed orders have no entry price rule; only their SL and TP are checked.
            atPriceValid = true
        }
        var slValid = true
        // The SL rules run only when the field holds more than a lone "."; an empty field passes.
        if (binding.etSl.text.toString().isNotEmpty() && !binding.etSl.text.toString().equals(".", ignoreCase = true)) {
            sl = java.lang.Double.valueOf(binding.etSl.text.toString())
            // For new trades and pending edits with a typed price, buy types need 0 < SL < price
            // minus the stop offset, and sell types need SL > price plus the stop offset. Example:
            // with price 1.20000 and an offset of 0.00010, a buy SL must be below 1.19990.
            if (mActionType == ActionType.NEW_TRADE || mActionType == ActionType.UPDATE_ENTRY) {
                if (binding.etAtPrice.text.toString().isNotEmpty() && !binding.etAtPrice.text.toString().equals(".", ignoreCase = true)) {
                    mAtPrice = java.lang.Double.valueOf(binding.etAtPrice.text.toString())
                    if (orderType != LimitType.BUY_LIMIT.value && orderType != LimitType.BUY_STOP.value) {
                        if (orderType != LimitType.SELL_LIMIT.value && orderType != LimitType.SELL_STOP.value) {
                            slValid = true
                        } else {
                            stopRange = mSymbol.currencyPolicy!!.stopOffset
                            slValid = sl!! > mAtPrice + stopRange / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                        }
                    } else {
                        slValid = if (lot < sl!!) {
                            val stopOffset: Double = mSymbol.currencyPolicy!!.stopOffset
                            sl!! < mAtPrice - stopOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                        } else {
                            false
                        }
                    }
                } else if (orderType != LimitType.BUY_LIMIT.value && orderType != LimitType.BUY_STOP.value) {
                    slValid = if (orderType == LimitType.SELL_LIMIT.value || orderType == LimitType.SELL_STOP.value) {
                        sl!! > priceInput
                    } else {
                        true
                    }
                } else {
                    slValid = lot < sl!! && sl!! < priceInput
                }
            } else if (mActionType == ActionType.MANAGE_POSITION) {
                // For an open position the SL is measured from the live quote. Side 1 must be
                // below the bid minus the stop offset (the day's low with type id 2), and side 2
                // above the ask plus it (the day's high). Any other side passes.
                slValid = true
                if (mBuySellType == 1) {
                    slValid = if (lot < sl!!) {
                        val bidLimit: Double = mSymbol.bidWithSpread
                        sl!! < bidLimit - mSymbol.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    } else {
                        false
                    }
                    if (stopOffsetTypeId == 2) {
                        slValid = if (lot < sl!!) {
                            val low: Double = mSymbol.low
                            sl!! < low - mSymbol.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                        } else {
                            false
                        }
                    }
                } else {
                    slValid = true
                    if (mBuySellType == 2) {
                        slValid = false
                        val askLimit: Double = (mSymbol.askWithSpread)
                        if (sl!! > askLimit + mSymbol.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())) {
                            slValid = true
                        }
                        if (stopOffsetTypeId == 2) {
                            slValid = false
                            val high: Double = mSymbol.high
                            if (sl!! > high + mSymbol.currencyPolicy!!.stopOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())) {
                                slValid = true
                            }
                        }
                    }
                }
            } else if (mActionType == ActionType.UPDATE_SLTP) {
                // UPDATE_SLTP applies the same SL rules as MANAGE_POSITION.
                slValid = true
                if (mBuySellType == 1) {
                    slValid = if (lot < sl!!) {
                        val bidLimit: Double = mSymbol.bidWithSpread
                        val stopOffset: Double = mSymbol.currencyPolicy!!.stopOffset
                        sl!! < bidLimit - stopOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    } else {
                        false
                    }
                    if (stopOffsetTypeId == 2) {
                        slValid = if (lot < sl!!) {
                            val low: Double = mSymbol.low
                            val stopOffset2: Double = mSymbol.currencyPolicy!!.stopOffset
                            sl!! < low - stopOffset2 / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                        } else {
                            false
                        }
                    }
                } else {
                    slValid = true
                    if (mBuySellType == 2) {
                        slValid = false
                        val askLimit: Double = mSymbol.askWithSpread
                        val stopOffset3: Double = mSymbol.currencyPolicy!!.stopOffset
                        if (sl!! > askLimit + stopOffset3 / Math.pow(10.0, mSymbol.decimalDigits.toDouble())) {
                            slValid = true
                        }
                        if (stopOffsetTypeId == 2) {
                            slValid = false
                            val high: Double = mSymbol.high
                            val stopOffset4: Double = mSymbol.currencyPolicy!!.stopOffset
                            if (sl!! > high + stopOffset4 / Math.pow(10.0, mSymbol.decimalDigits.toDouble())) {
                                slValid = true
                            }
                        }
                    }
                }
            } else {
                // Other actions accept any SL.
                slValid = true
            }
        }
        var tpValid = true
        // The TP rules mirror the SL rules with the limit offset: buy types need a TP above the
        // price plus the offset, and sell types need 0 < TP < price minus the offset.
        if (binding.etTp.text.toString().isNotEmpty() && !binding.etTp.text.toString().equals(".", ignoreCase = true)) {
            tp = java.lang.Double.valueOf(binding.etTp.text.toString())
            if (mActionType == ActionType.NEW_TRADE || mActionType == ActionType.UPDATE_ENTRY) {
                if (binding.etAtPrice.text.toString().isNotEmpty() && !binding.etAtPrice.text.toString().equals(".", ignoreCase = true)) {
                    // priceInput equals the parsed field here, since the field is neither empty
                    // nor ".".
                    mAtPrice = priceInput
                    if (orderType != LimitType.BUY_LIMIT.value && orderType != LimitType.BUY_STOP.value) {
                        if (orderType != LimitType.SELL_LIMIT.value && orderType != LimitType.SELL_STOP.value) {
                            tpValid = true
                        } else {
                            tpValid = lot < tp!! && tp!! < mAtPrice - mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                        }
                    } else {
                        tpValid = tp!! > mAtPrice + mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    }
                } else if (orderType != LimitType.BUY_LIMIT.value && orderType != LimitType.BUY_STOP.value) {
                    // Without a price, a sell TP would have to lie between 0 and 0.0, which never
                    // holds, while a buy TP only has to exceed 0.0.
                    if (orderType == LimitType.SELL_LIMIT.value || orderType == LimitType.SELL_STOP.value) {
                        tpValid = lot < tp!! && tp!! < priceInput
                    }
                } else {
                    tpValid = tp!! > priceInput
                }
            } else if (mActionType == ActionType.MANAGE_POSITION) {
                // For open positions, side 1 needs a TP above the bid plus the limit offset (the
                // day's high with type id 2), and side 2 needs 0 < TP < ask minus it (the day's
                // low). Other sides pass.
                tpValid = true
                if (mBuySellType == 1) {
                    tpValid = tp!! > mSymbol.bidWithSpread + mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    if (limitOffsetTypeId == 2) {
                        tpValid = tp!! > mSymbol.high + mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    }
                } else if (mBuySellType == 2) {
                    tpValid = lot < tp!! && tp!! < mSymbol.askWithSpread - mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    if (limitOffsetTypeId == 2) {
                        tpValid = lot < tp!! && tp!! < mSymbol.low - mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    }
                }
            } else if (mActionType == ActionType.UPDATE_SLTP) {
                // UPDATE_SLTP applies the same TP rules.
                tpValid = true
                if (mBuySellType == 1) {
                    tpValid = tp!! > mSymbol.bidWithSpread + mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    if (limitOffsetTypeId == 2) {
                        tpValid = tp!! > mSymbol.high + mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    }
                } else if (mBuySellType == 2) {
                    tpValid = lot < tp!! && tp!! < mSymbol.askWithSpread - mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    if (limitOffsetTypeId == 2) {
                        tpValid = lot < tp!! && tp!! < mSymbol.low - mSymbol.currencyPolicy!!.limitOffset / Math.pow(10.0, mSymbol.decimalDigits.toDouble())
                    }
                }
            }
        }
        // A lone "." in SL or TP fails, even though the rules above skipped it.
        if (binding.etSl.text.toString().equals(".", ignoreCase = true)) slValid = false
        if (binding.etTp.text.toString().equals(".", ignoreCase = true)) tpValid = false
        // A managed order with both SL and TP empty is invalid.
        if (isManagedOrder) {
            if (binding.etSl.text.toString().isEmpty()) {
                if (binding.etTp.text.toString().isEmpty()) slValid = false
            }
        }
        // Submission needs the amount, expiry, price, SL and TP all to be valid; the
        // checkAmountValid call also repaints the market and close buttons.
        if (checkAmountValid() && checkExpiryValid() && atPriceValid && slValid && tpValid) {
            enableSubmit()
        } else {
            disableSubmit()
        }
    }

    /**
     * The place button and both modify buttons always change together, whichever of them is
     * visible.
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
     * An empty expiry passes. Otherwise the date, parsed as yyyy-MM-dd in the default time zone,
     * must come after a cutoff of 00:00:59.999 yesterday, so today's midnight passes and
     * yesterday's does not. Unparseable text is logged and fails.
     */
    private fun checkExpiryValid(): Boolean {
        val dateStr = binding.etExpiry.text.toString()
        if (dateStr.isEmpty())
            return true

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val c = Calendar.getInstance()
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

    /**
     * Toasts at most once; nothing in this class resets the flag.
     */
    private fun showAlertNoPolicy() {
        if (!isToastShowed) {
            val msg = getString(R.string.do_trade_no_policy)
            val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
            toast.show()

            isToastShowed = true
        }
    }

    /**
     * Shows a non-empty server reply. Connection failures get the app's own text, replies
     * containing "No sell at loss" get a dedicated dialog with only a title, and all others appear
     * under the current server name.
     */
    private fun showResponseAlert(alertMsg: String) {
        var msg = alertMsg
        if (msg.contains("failed to connect to", true)) {
            msg = (ATraderApp.appContext).getString(R.string.failed_connect_server)
        }

        if (msg.contains("No sell at loss", true)) {
            val title = getString(R.string.no_sell_at_loss)
            commonOkDialog(title, "", null).show()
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

    /**
     * Opens a date picker that disables past days and starts from the current expiry or from now.
     * The picked value is formatted in UTC, matching the picker's UTC-based selection, so the
     * stored text is the chosen day. Validation then runs again with the new expiry.
     */
    private fun showDatePicker() {
        var date = Date()
        val dateStr = binding.etExpiry.text.toString()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // Parsed in UTC so that the initial selection lands on the stored day.
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        try {
            if (dateStr.isNotEmpty()) {
                date = sdf.parse(dateStr)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val constraintsBuilder = CalendarConstraints.Builder().setValidator(DateValidatorPointForward.now())
        val builder = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Select date")
            .setSelection(date.time)
            .setCalendarConstraints(constraintsBuilder.build())

        val picker = builder.build()
        picker.addOnPositiveButtonClickListener {
            val hopefullyTheSelectionStartOfDay = it
                val sdf2 = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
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
            checkPriceValid()
        }
        picker.addOnNegativeButtonClickListener { }
        picker.show(supportFragmentManager, "Select Expiry")
    }

    /**
     * Changing the order type re-checks which side may be placed. Market shows the buy/sell row
     * and hides the pending fields; Pending shows the price, SL, TP, expiry and place button. The
     * comment field's IME action is set to Done for market and to Next for pending.
     */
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
                        checkBuySellOnly()
                    }
                }
                group?.requestFocus()
            }
            else -> { }
        }
    }

    /**
     * Shows the place button unless the chosen order's side is barred: buy types need both
     * mSymbol.buyOnly and the policy's buyOnly to be true, and sell types both sellOnly flags. A
     * missing policy counts as true. Validation then runs for the new type.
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
     * Maps the checked order radio to its LimitType value. With nothing checked, as on a market
     * ticket, it returns BUY_LIMIT, so the buy limit price rules apply.
     */
    private fun getLimitType(): Int {
        val limitType: Int
        when (binding.rgOrderType.checkedRadioButtonId) {
            R.id.rBuyStop -> {
                limitType = LimitType.BUY_STOP.value
            }
            R.id.rSellLimit -> {
                limitType = LimitType.SELL_LIMIT.value
            }
            R.id.rSellStop -> {
                limitType = LimitType.SELL_STOP.value
            }
            R.id.rBuyLimit -> {
                limitType = LimitType.BUY_LIMIT.value
            }
            else -> {
                limitType = LimitType.BUY_LIMIT.value
            }
        }
        return limitType
    }

    /**
     * Handles the clicks of every control. Submit buttons are disabled at once, so a second tap
     * sends nothing; each path enables the button again on an early return or in its request
     * callback. An empty amount ends every click with an error dialog, including those on help
     * icons and expiry controls.
     */
    override fun onClick(v: View?) {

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
        // Blank SL and TP become "0.0" so that the parses below see a number; zero is then read as
        // not set.
        var sAtSL = if (binding.etSl.text.toString().trim().isNotEmpty()) binding.etSl.text.toString() else "0.0"
        var sAtTP = if (binding.etTp.text.toString().trim().isNotEmpty()) binding.etTp.text.toString() else "0.0"
        val limitType: Int = getLimitType()
        var sAmountValidation: String? = ""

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

                // Market deal: buy takes the shown ask and side 1, sell takes the shown bid and
                // side 2. The price text stays empty for a market order.
                amount = sAmount.toDouble()
                lastPrice = 0.0
                val buySellType: Int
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
                val atPrice = ""
                val usrInputAmount = sAmount.toDouble()
                val usrComment = sComment
                val symbolId = mSymbolId
                val usrId = AppManager.getInstance().loggedInUserId.toInt()

                val marketForm = DataModel.MarketForm(lastPrice, serverTime, atPrice, usrInputAmount, usrComment,
                        symbolId, buySellType, usrId)

                // Physical users confirm in a dialog first; other users send at once.
                if (AppManager.getInstance().currentUser().isPhysical) {
                    showTradeConfirmAlert(marketForm, mSymbol, v)
                } else {
                    newMarket(marketForm, v)
                }


            }
            R.id.bPlace -> {
                // Place pending orders
                if (sAtPrice == "" || sAtPrice.toDouble() == 0.0) {
                    // A pending order needs a nonzero price; the button is enabled again before
                    // the error shows.
                    v.isEnabled = true
                    val strMsg = getString(R.string.do_trade_price)
                    showErrorDialog(strMsg)
                    return
                }

                var atPrice = 0.0
                var orderLimitType = limitType
                try {
                    amount = sAmount.toDouble()
                    atPrice = sAtPrice.toDouble()
                    mSymbol.askWithSpread

                    // A zero SL or TP is cleared, and only non-empty values are parsed into sl and
                    // tp.
                    if (sAtSL !="" && sAtSL.toDouble() == 0.0) sAtSL = ""
                    if (sAtTP !="" && sAtTP.toDouble() == 0.0) sAtTP = ""

                    if (sAtSL != "") sl = sAtSL.toDouble()
                    if (sAtTP != "") tp = sAtTP.toDouble()


                    orderLimitType = this.getLimitType()
                } catch (e: kotlin.NumberFormatException) {
                    e.printStackTrace()
                }

                showProgressHUD()

                val entryOrderForm: DataModel.EntryOrderForm
                // The expiry is passed only when the field holds one; otherwise the form is built
                // without it.
                if (binding.etExpiry.text.isEmpty()) {
                    entryOrderForm = DataModel.EntryOrderForm(price = atPrice, sl = sl, tp = tp, amount = sAmount.toDouble(), comment = sComment,
                            symbolId = mSymbolId, limitType = orderLimitType, userId = AppManager.getInstance().loggedInUserId.toInt())

                } else {
                    entryOrderForm = DataModel.EntryOrderForm(price = atPrice, sl = sl, tp = tp, amount = sAmount.toDouble(), comment = sComment,
                            symbolId = mSymbolId, limitType = orderLimitType, userId = AppManager.getInstance().loggedInUserId.toInt(), expiry = binding.etExpiry.text.toString())
                }


                // Every request here uses the same callback pattern. It hides the progress HUD and
                // enables the button again. A non-empty reply is shown in a dialog, while an empty
                // one closes the screen, and failures go to AppManager.showError.
                TradesRepository.newEntry(entryForm = entryOrderForm, callback = object : RequestCallBack {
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
            R.id.bClose -> {
                // Close Market Order
                amount = sAmount.toDouble()
                // The position is fetched again at click time. When the symbol lookup gave id 0,
                // the position's symbol1 is used instead, which needs the position to exist.
                position = TradesRepository.getPositionById(mTicketId)

                if (mSymbol.id == 0) {
                    mSymbol = position!!.symbol1
                }

                lastPrice = 0.0
                // Closing a buy uses the shown bid and closing a sell the shown ask; any other
                // type leaves the price at 0.0.
                when(position?.posType){
                    PosType.BUY.value -> lastPrice = mSymbol.bidShown
                    PosType.SELL.value -> lastPrice = mSymbol.askShown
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
                    // The typed amount replaces mAmount, and an unparseable entry keeps the old
                    // value. The amount sent is the smaller of it and the partner's amount.
                    mAmount = sAmount.toDouble()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }

                amount = if (mAmount > mHedgeAmount) mHedgeAmount else mAmount

                // A partner ticket is required; without one the button is enabled again and an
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
                // A zero SL or TP counts as not set, and at least one of them must remain.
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
                    // Blank values are sent as 0.0.
                    sl = if(sAtSL != "") sAtSL.toDouble() else 0.0
                    tp = if(sAtTP != "") sAtTP.toDouble() else 0.0


                } catch (e: kotlin.NumberFormatException) {
                    e.printStackTrace()
                }

                showProgressHUD()

                // The expiry argument is added only when the field holds a date.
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
                    // Non-managed orders send an UpdateEntryForm with price, amount, SL and TP for
                    // mTicketId; managed orders take the else branch and send an UpdateSltpForm.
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

                        // Managed orders need at least one of SL and TP, with zero counting as not
                        // set.
                        if (sAtSL != "" && sAtSL.toDouble() == 0.0) sAtSL = ""
                        if (sAtTP != "" && sAtTP.toDouble() == 0.0) sAtTP = ""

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

                    // The SL value goes into the form's price parameter, alongside TP, comment,
                    // amount and ticket.
                    val updateSLtpForm = if (binding.etExpiry.text.isEmpty()) {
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

                // The tooltip shows the same upper bound that checkAmountValid uses for the
                // action. With two lot digits, a minimum of 0.01 and a maximum of 100, a new trade
                // shows "0.01 < Value < 100.00".
                when(mActionType) {
                    ActionType.CLOSE_POSITION -> {
                        val positionById = TradesRepository.getPositionById(mTicketId)
                        sAmountValidation = String.format(
                                Locale.US,
                                "%." + AppManager.getInstance().validLotsLocation + "f < Value < %." + AppManager.getInstance().validLotsLocation + "f",
                                currencyPolicy!!.minimumAmountPerDeal,
                                positionById!!.posAmount
                        )
                    }
                    ActionType.MANAGE_POSITION->{
                        val positionById = TradesRepository.getPositionById(mTicketId)
                        sAmountValidation = String.format(
                                Locale.US,
                                "%." + AppManager.getInstance().validLotsLocation + "f < Value < %s",
                                currencyPolicy!!.minimumAmountPerDeal,
                                positionById!!.remainingAmount
                        )
                    }
                    // The hedge bound is the smaller posAmount of the two positions; with no
                    // partner chosen, the upper bound reads N/A.
                    ActionType.CLOSE_BY_HEDGE -> {
                        val positionById = TradesRepository.getPositionById(mTicketId)

                        if (mHedgeTicketID.isNotEmpty() && !mHedgeTicketID.equals("N/A", ignoreCase = true)) {
                            if (mHedgeTicketID.isNotEmpty() && !mHedgeTicketID.equals("N/A", ignoreCase = true)) {
                                val hedgePosition = TradesRepository.getPositionById(mHedgeTicketID.toLong())
                                sAmountValidation = String.format(
                                        Locale.US,
                                        "%." + AppManager.getInstance().validLotsLocation + "f < Value < %." + AppManager.getInstance().validLotsLocation + "f",
                                        currencyPolicy!!.minimumAmountPerDeal,
                                        Math.min(positionById!!.posAmount, hedgePosition!!.posAmount)
                                )
                            }
                        } else {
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
                        // Other actions read the pending order's parent position; when there is
                        // none, the policy maximum is shown.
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

                // Shows the bound that checkPriceValid enforces for the checked order type, based
                // on the quote or, with type id 2, on the day's high or low.
                val limitOffsetType = currencyPolicy!!.limitOffsetTypeId
                val stopOffsetType = currencyPolicy!!.stopOffsetTypeId
                var sAtPriceValidation: String? = null
                if (limitType == LimitType.BUY_LIMIT.value) {
                    val value = mSymbol.askWithSpread - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                    sAtPriceValidation = "Value < " + mSymbol.formatPrice(value)

                    if (limitOffsetType == 2) {
                        val value2 = mSymbol.low - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                        sAtPriceValidation = "Value < " + mSymbol.formatPrice(value2)
                    }
                } else if (limitType == LimitType.BUY_STOP.value) {
                    val value = mSymbol.askWithSpread + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                    sAtPriceValidation = "Value > " + mSymbol.formatPrice(value)

                    if (stopOffsetType == 2) {
                        val value2 = mSymbol.high + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                        sAtPriceValidation = "Value > " + mSymbol.formatPrice(value2)
                    }
                } else if (limitType == LimitType.SELL_LIMIT.value) {
                    val value = mSymbol.bidWithSpread + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                    sAtPriceValidation = "Value > " + mSymbol.formatPrice(value)

                    if (limitOffsetType == 2) {
                        val value2 = mSymbol.high + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                        sAtPriceValidation = "Value > " + mSymbol.formatPrice(value2)
                    }
                } else if (limitType == LimitType.SELL_STOP.value) {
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
                // For positions the SL bound comes from the live quote for their side. For new
                // trades and pending edits it comes from the typed price, or reads just "Price"
                // when no price is typed.
                when(mActionType) {
                    ActionType.MANAGE_POSITION, ActionType.UPDATE_SLTP -> {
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
                                when (limitType) {
                                    LimitType.BUY_LIMIT.value, LimitType.BUY_STOP.value -> {
                                        val max = mAtPrice - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                                        rangeVal = "Value < " + mSymbol.formatPrice(max)
                                    }
                                    LimitType.SELL_LIMIT.value, LimitType.SELL_STOP.value -> {
                                        val min = mAtPrice + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits)
                                        rangeVal = "Value > " + mSymbol.formatPrice(min)
                                    }
                                }
                            }
                            limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value -> {
                                rangeVal = String.format(Locale.US, "Value < Price")
                            }
                            limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value -> {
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

                val limitOffsetType = currencyPolicy!!.limitOffsetTypeId
                var rangeVal: String? = null
                // The TP tooltip mirrors the TP rules of checkPriceValid with the limit offset: by
                // side for positions, and by typed price for new trades and pending edits.
                when(mActionType) {
                    ActionType.MANAGE_POSITION, ActionType.UPDATE_SLTP -> {
                        when(mBuySellType) {
                            2 -> {
                                val min = mSymbol.askWithSpread - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                rangeVal = "Value < " + mSymbol.formatPrice(min)

                                if (limitOffsetType == 2) {
                                    val min2 = mSymbol.low - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                    rangeVal = "Value < " + mSymbol.formatPrice(min2)
                                }
                            }
                            1 -> {
                                val min = mSymbol.bidWithSpread + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                rangeVal = "Value > " + mSymbol.formatPrice(min)

                                if (limitOffsetType == 2) {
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
                                // Unparseable price text counts as 0.0 here.
                                mAtPrice = sAtPrice.toDoubleOrNull() ?: 0.0

                                when {
                                    limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value -> {
                                        val min = mAtPrice + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                        rangeVal = "Value > " + mSymbol.formatPrice(min)
                                    }
                                    limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value -> {
                                        val max = mAtPrice - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits)
                                        rangeVal = "Value < " + mSymbol.formatPrice(max)
                                    }
                                }
                            }
                            limitType == LimitType.BUY_LIMIT.value || limitType == LimitType.BUY_STOP.value -> {
                                rangeVal = String.format(Locale.US, "Value > Price")
                            }
                            limitType == LimitType.SELL_LIMIT.value || limitType == LimitType.SELL_STOP.value -> {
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
                // Clears the expiry, which makes checkExpiryValid pass, then validates again.
                binding.etExpiry.setText("")
                checkPriceValid()
            }
        }
    }

    /**
     * Sends a market deal while the progress HUD is shown. An empty reply, or one equal to "Close
     * Market Done Successfully.\n" ignoring case, closes the screen; any other text is shown in a
     * dialog.
     */
    private fun newMarket(dto: DataModel.MarketForm, v: View) {
        showProgressHUD()

        TradesRepository.newMarket(dto, object : RequestCallBack {
            override fun onSuccess(message: String) {
                hideProgressHUD()
                v.isEnabled = true
                if (message.isNotEmpty() && !message.equals("Close Market Done Successfully.\n", true)) {
                    showResponseAlert(message)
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

    /**
     * Asks a physical user to confirm side, amount and symbol before newMarket runs. Yes on a sell
     * raises showCloseAlert first; No enables the button again.
     */
    private fun showTradeConfirmAlert(dto: DataModel.MarketForm, symbol: Symbol, v: View) {
        val type =
            if (dto.posType == PosType.BUY.value) getString(R.string.trade_buy) else getString(R.string.trade_sell)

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

                if (dto.posType == PosType.SELL.value) {
                    AppManager.getInstance().showCloseAlert = true
                }

                newMarket(dto, v)
            }
            .setNegativeButton(getString(R.string.btn_no)) { _, _ ->
                v.isEnabled = true
            }.show()
    }

    /**
     * Shows the message in a balloon below v that fades in and dismisses itself after 3000 ms; the
     * text is read as HTML. Null or empty messages, such as those left by help icons with no
     * matching rule, show nothing.
     */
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

    /**
     * Estimates the most a physical user can buy: the free margin (balance + credit - used margin)
     * divided by the margin per unit. Example: 1000 + 0 - 200 = 800 free; a fixed margin of 50
     * gives 16, while a percentage margin of 10 on contract size 100 at an ask of 20 needs 200 per
     * unit, giving 4. Negative results become 0, and a missing policy gives an empty string.
     */
    private fun getMaxBuyAmount(symbol: Symbol): String {
        if (currencyPolicy == null) return ""
        val freeMargin =
            FSRepository.mFs.balance + FSRepository.mFs.credit - FSRepository.mFs.usedMargin

        // If margin type is Fixed Amount, then just divide total margin by it to get buy amount
        var requiredMargin =
            if (currencyPolicy!!.requiredMarginTypeId == 1) currencyPolicy!!.requiredMargin else {
                // If margin type is Percentage, calculate initial margin and use it for calculation
                val notional = symbol.contractSize * symbol.askWithSpread
                notional * (currencyPolicy!!.requiredMargin / 100)
            }

        var maxBuyAmount = freeMargin / requiredMargin
        if (maxBuyAmount < 0) maxBuyAmount = 0.0

        return String.format(
            Locale.US,
            "%." + AppManager.getInstance().validLotsLocation + "f",
            UtilsGeneral.roundOffDecimal(maxBuyAmount)
        )
    }

    /**
     * The most a physical user can sell is the amount of the last buy net deal for this symbol,
     * rounded and formatted with the lot digits. No such deal gives an empty string, which callers
     * take as nothing to sell.
     */
    private fun getMaxSellAmount(symbol: Symbol): String {
        var maxSellAmount = ""
        AppManager.getInstance().buyNetDeals.lastOrNull { it.symbol!!.id == symbol.id }?.let {
            maxSellAmount = String.format(
                Locale.US,
                "%." + AppManager.getInstance().validLotsLocation + "f",
                UtilsGeneral.roundOffDecimal(it.amount.toDouble())
            )
        }

        return maxSellAmount
    }

    /**
     * The comment field gets Done for the new trade and close layouts and Next for the layouts
     * that show SL, TP and expiry; TP always gets Done.
     */
    private fun setEditTextImeOptions() {
        when (mActionType) {
            ActionType.NEW_TRADE, ActionType.CLOSE_POSITION, ActionType.CLOSE_BY_HEDGE -> {
                binding.etComment.imeOptions = EditorInfo.IME_ACTION_DONE
            }
            else -> {
                binding.etComment.imeOptions = EditorInfo.IME_ACTION_NEXT
            }
        }
        binding.etTp.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    /**
     * Hooks a field to focusEditText on focus and on click, so an empty field gets a default when
     * entered. The touch listener saves the input type, lets the field handle the event, restores
     * the type and consumes the touch. Suggestions are turned off for the field.
     */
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
                val inType = it.inputType
                it.onTouchEvent(event)
                it.inputType = inType
            }
            true
        }
        et.inputType = et.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

    // Pre-fills an empty amount, price, stop-loss or take-profit field with a default value when it gains focus
    fun focusEditText(et: EditText, hasFocus: Boolean) {
        // Without a policy only the notice appears, and the cursor is not moved.
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return
        }
        val limitOffsetType = currencyPolicy!!.limitOffsetTypeId
        val stopOffsetType = currencyPolicy!!.stopOffsetTypeId

        // Fields are told apart by reference; the amount field gets the policy minimum.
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
            // An empty price gets the boundary value for the checked order type, using the same
            // formulas as checkPriceValid: for example, the ask minus the limit offset for a buy
            // limit, or the day's low with type id 2.
            if (hasFocus && binding.etAtPrice.text.isEmpty()) {
                    if (getLimitType() == LimitType.BUY_LIMIT.value) {
                        binding.etAtPrice.setText(mSymbol.formatPrice(
                            mSymbol.askWithSpread - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                        if (limitOffsetType == 2) binding.etAtPrice.setText(mSymbol.formatPrice(
                                mSymbol.low - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    } else if (getLimitType() == LimitType.BUY_STOP.value) {
                        binding.etAtPrice.setText(mSymbol.formatPrice(
                                    mSymbol.askWithSpread + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                        if (stopOffsetType == 2) binding.etAtPrice.setText(mSymbol.formatPrice(
                                    mSymbol.high + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    } else if (getLimitType() == LimitType.SELL_LIMIT.value) {
                        binding.etAtPrice.setText(mSymbol.formatPrice(
                                mSymbol.bidWithSpread + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                        if (limitOffsetType == 2) binding.etAtPrice.setText(mSymbol.formatPrice(
                                mSymbol.high + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    } else if (getLimitType() == LimitType.SELL_STOP.value) {
                        binding.etAtPrice.setText(mSymbol.formatPrice(
                            mSymbol.bidWithSpread - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                        if (stopOffsetType == 2) binding.etAtPrice.setText(mSymbol.formatPrice(
                                    mSymbol.low - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    }
            }
        } else if (et == binding.etSl) {
            // The SL is filled from a positive typed price: the price minus the stop offset for
            // buy types, plus it for sell types. Without a price, a managed position gets the
            // quote-based value instead.
            if (hasFocus && et.text.isEmpty() && binding.etAtPrice.text.isNotEmpty() && binding.etAtPrice.text.toString() != "." && binding.etAtPrice.text.toString().toDouble() > 0) {
                val atPrice = binding.etAtPrice.text.toString().toDouble()
                if (getLimitType() == LimitType.BUY_LIMIT.value || getLimitType() == LimitType.BUY_STOP.value) {
                    et.setText(mSymbol.formatPrice(atPrice -
                            mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                } else if (getLimitType() == LimitType.SELL_LIMIT.value || getLimitType() == LimitType.SELL_STOP.value) {
                    et.setText(mSymbol.formatPrice(atPrice +
                            mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                }
            } else if (hasFocus && et.text.isEmpty() && mActionType == ActionType.MANAGE_POSITION) {
                if (mBuySellType == 1) {
                    et.setText(mSymbol.formatPrice(
                        mSymbol.bidWithSpread - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    if (stopOffsetType == 2) et.setText(mSymbol.formatPrice(
                            mSymbol.low - mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                } else {
                    et.setText(
                        mSymbol.formatPrice(mSymbol.askWithSpread + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    if (stopOffsetType == 2) et.setText(mSymbol.formatPrice(
                            mSymbol.high + mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                }
            }
        } else if (et == binding.etTp) {
            // The TP mirrors this with the limit offset: the price plus the offset for buy types,
            // minus it for sell types.
            if (hasFocus && et.text.isEmpty() && binding.etAtPrice.text.isNotEmpty() && binding.etAtPrice.text.toString() != "." && binding.etAtPrice.text.toString().toDouble() > 0) {
                val atPrice = binding.etAtPrice.text.toString().toDouble()
                if (getLimitType() == LimitType.BUY_LIMIT.value || getLimitType() == LimitType.BUY_STOP.value) {
                    et.setText(mSymbol.formatPrice(atPrice +
                            mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                } else if (getLimitType() == LimitType.SELL_LIMIT.value || getLimitType() == LimitType.SELL_STOP.value) {
                    et.setText(mSymbol.formatPrice(atPrice -
                            mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                }
            } else if (hasFocus && et.text.isEmpty() && mActionType == ActionType.MANAGE_POSITION) {
                if (mBuySellType == 1) {
                    et.setText(mSymbol.formatPrice(
                        mSymbol.bidWithSpread + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    if (limitOffsetType == 2) et.setText(mSymbol.formatPrice(
                            mSymbol.high + mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                } else {
                    et.setText(mSymbol.formatPrice(
                        mSymbol.askWithSpread - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                    if (limitOffsetType == 2) et.setText(mSymbol.formatPrice(
                            mSymbol.low - mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble())))
                }
            }
        }
        // The cursor moves to the end so that typing continues after any filled-in text.
        et.setSelection(et.text.length)
    }

    // Observer
    override fun update(o: Observable?, arg: Any?) {
        // Null updates are ignored. A JSON text (what JedisClient sends, on its own thread) or a
        // list payload refreshes the screen, and any exception is logged rather than thrown back
        // to the notifier.
        if (arg != null) {
            try {
                if (arg is String) {
                    // Parsed only to confirm that the text is JSON; other text throws, is logged
                    // below and causes no redraw. The redraw is posted to the UI thread.
                    JSONObject(arg.toString())
                    runOnUiThread { setContent() }
                } else if (arg is ArrayList<*>) {
                    // List payloads redraw on the calling thread, without runOnUiThread.
                    setContent()
                }
            } catch (e: Exception) {
                Log.e("error", e.toString())
            }
        }
    }
}
