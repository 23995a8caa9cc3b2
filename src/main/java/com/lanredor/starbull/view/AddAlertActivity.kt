/*
 * Lets the user create a new price or frequency alert for a symbol, or edit an existing one, and
 * sends it to the alert repository. onCreate reads the intent extras and calls setupView.
 * setupView fills the spinners, loads the stored alert in edit mode, then resolves the symbol and
 * its currency policy before the quote display and price field are filled. JedisClient
 * notifications refresh the bid and ask values while the screen is open. The submit button builds
 * one of four request forms from the mode and alert type; an empty success message closes the
 * screen and any other message is shown in a dialog.
 */
package com.lanredor.starbull.view

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.AlertActionType
import com.lanredor.starbull.data.global.AlertType
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.ChangeStatus
import com.lanredor.starbull.data.model.Alert
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.AlertRepository
import com.lanredor.starbull.data.repository.CurrencyPolicyRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.databinding.ActivityAddAlertBinding
import com.jaredrummler.materialspinner.MaterialSpinner
import org.json.JSONObject
import java.util.Locale
import java.util.Observable
import java.util.Observer
import kotlin.math.pow

class AddAlertActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private lateinit var binding: ActivityAddAlertBinding

    private lateinit var mAlert: Alert
    /**
     * Id of the alert being edited, taken from the intent; stays 0 when the extra is missing.
     */
    private var mAlertId: Long = 0
    private lateinit var mSymbol: Symbol
    private var mSymbolId: Int = 0
    private var mActionType: AlertActionType = AlertActionType.NEW_ALERT
    private var mAlertType: AlertType = AlertType.TYPE_PRICE

    /**
     * Policy for the currently selected symbol. While it is null the price field is never
     * pre-filled, and the no-policy toast is shown instead.
     */
    private var currencyPolicy: CurrencyPolicy? = null
    /**
     * Limits the no-policy toast to one showing per activity instance, however many times a policy
     * lookup fails.
     */
    private var isToastShowed: Boolean = false

    /**
     * Rebuilt in setupView. Index 0 is the sell or bid label and index 1 is the buy or ask label,
     * which getPriceType maps to codes 1 and 2.
     */
    var priceTypes: ArrayList<String> = arrayListOf()
    var conditionTypes: ArrayList<String> = arrayListOf()
    /**
     * Index i holds i + 1 minutes, so onClick can turn the spinner's selectedIndex back into
     * minutes by adding 1 (index 4 means 5 minutes).
     */
    var minutesList: ArrayList<Int> = ArrayList((1..1500).toList())

    /**
     * Activity modes are applied before super.onCreate so they take effect before the base
     * activity sets up the window.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityAddAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Each missing extra falls back to 0, and the AlertActionType and AlertType companions map
        // that 0 to an enum value. Without extras the defaults NEW_ALERT and TYPE_PRICE stay in
        // place.
        if (intent.extras != null){
            mActionType = AlertActionType.alertActionfrom(intent.getIntExtra("AlertActionType", 0))
            mAlertId = intent.getLongExtra("AlertId", 0L)
            mSymbolId = intent.getIntExtra("SymbolId", 0)
            mAlertType = AlertType.typeFrom(intent.getIntExtra("AlertType", 0))
        }
        setupView()

        // Registered only after setupView, so a quote update cannot arrive before the bindings and
        // mSymbol are ready. It is removed again in onDestroy.
        JedisClient.addObserver(this)
    }

    private fun setupView() {
        val lang = AppManager.instance.currentLanguage()
        val isArabic = lang.equals("ar", true)
        if (isArabic) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }

        binding.rgAlertType.setOnCheckedChangeListener(this)
        binding.bSubmit.setOnClickListener(this)

        // Physical users see sell/buy labels and others see bid/ask. The order is the same in both
        // cases, so the stored codes keep their meaning.
        priceTypes = if (AppManager.instance.currentUser().isPhysical) arrayListOf(getString(R.string.trade_sell), getString(R.string.trade_buy)) else arrayListOf(getString(R.string.trade_bid), getString(R.string.trade_ask))
        conditionTypes = arrayListOf(getString(R.string.more_than), getString(R.string.less_than))
        binding.spinnerType.setItems(priceTypes)
        binding.spinnerCondition.setItems(conditionTypes)
        binding.spinnerMins.setItems(minutesList)

        // The field is cleared first because fillPriceField only writes into an empty field.
        // Without the clear, changing the type would keep the old suggested price.
        binding.spinnerType.setOnItemSelectedListener { _ : MaterialSpinner, _: Int, _: Long, _: Any? ->
            binding.etAtPrice.setText("")
            fillPriceField()
        }

        if (mActionType == AlertActionType.NEW_ALERT) {
            // The enable toggle only applies to existing alerts, so it is hidden in create mode.
            binding.clCheck.visibility = View.GONE
            // With a SymbolId extra, an id that is not found falls back to a blank Symbol().
            // Without the extra, mSymbol stays uninitialized until setupScriptField resolves a
            // name.
            if (mSymbolId != 0) {
                mSymbol = SymbolsRepository.getSymbolById(mSymbolId) ?: Symbol()
            }
        }
        else {
            binding.toolbarTitle.text = getString(R.string.update_alert)
            fillAlert()
            binding.clCheck.visibility = View.VISIBLE
            binding.ibCheck.isChecked = mAlert.enable
        }
        if (AppManager.instance.currentUser().isPhysical) {
            binding.tvBid.text = ATraderApp.appContext.getString(R.string.sell)
            binding.tvAsk.text = ATraderApp.appContext.getString(R.string.buy)
        }
        // Must run before setPriceContent, because setScriptAndPolicy is what assigns mSymbol when
        // no SymbolId was passed.
        setupScriptField()
        setPriceContent()
        registerEditText(binding.etAtPrice)
    }

    private fun fillAlert() {
        try {
            // findLast takes the last matching entry in the cached list and falls back to a blank
            // Alert(). If the currency is null, the !! throws and the catch below skips the rest
            // of this setup.
            mAlert = AlertRepository.mAlerts.findLast { it.id == mAlertId } ?: Alert()
            mSymbol = mAlert.currency!!
            mSymbolId = mSymbol.id
            mAlertType = mAlert.itemType

            when (mAlertType) {
                AlertType.TYPE_PRICE -> {
                    binding.rPrice.isChecked = true
                    binding.clPriceCondition.visibility = View.VISIBLE
                    binding.clFreqCondition.visibility = View.GONE
                    // Stored codes are 1-based and spinner indices are 0-based. For example,
                    // symbolType 2 selects index 1, and a 0 leaves the spinner's current
                    // selection.
                    if (mAlert.symbolType > 0) binding.spinnerType.selectedIndex = mAlert.symbolType - 1
                    if (mAlert.alertConditionType > 0) binding.spinnerCondition.selectedIndex = mAlert.alertConditionType - 1
                    binding.etAtPrice.setText(AppManager.instance.formatPrice(mAlert.price))
                }
                AlertType.TYPE_FREQ -> {
                    binding.rFrequent.isChecked = true
                    binding.clPriceCondition.visibility = View.GONE
                    binding.clFreqCondition.visibility = View.VISIBLE
                    // indexOf returns -1 when the stored frequency is not in the list from 1 to
                    // 1500.
                    binding.spinnerMins.selectedIndex = minutesList.indexOf(mAlert.frequency)
                }
                else -> {
                    binding.rPrice.isChecked = true
                    binding.clFreqCondition.visibility = View.GONE
                }
            }
            // In edit mode the alert type cannot be switched, so the form submitted in onClick
            // always matches the stored alert's type.
            binding.rgAlertType.isEnabled = false
            binding.rPrice.isEnabled = false
            binding.rFrequent.isEnabled = false

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupScriptField() {
        binding.atvSymbol.setOnClickListener {
            binding.atvSymbol.showDropDown()
        }
        // Losing focus re-resolves whatever the user typed, so typed names get the same symbol and
        // policy lookup as names picked from the list.
        binding.atvSymbol.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.atvSymbol.showDropDown()
            } else {
                setScriptAndPolicy(binding.atvSymbol.text.toString())
            }
        }

        // Only symbols with currencyTypeId 1 are offered, by name. symbols[0] below requires this
        // filtered list to be non-empty.
        val symbols: List<String?> = SymbolsRepository.getSymbolsList().filter { it.currencyTypeId == 1 }.map{ it.name }

        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, symbols)
        binding.atvSymbol.setAdapter(adapter)
        if (mSymbolId == 0) {
            binding.atvSymbol.setText(symbols[0])
        } else {
            val index = symbols.indexOf(mSymbol.name)
            // When mSymbol's name is not in the list, getOrNull(-1) gives null and the raw name is
            // shown instead.
            binding.atvSymbol.setText(symbols.getOrNull(index) ?: mSymbol.name)
        }
        // Resolves the initial text once, so mSymbol and currencyPolicy are set before
        // setPriceContent runs.
        setScriptAndPolicy(binding.atvSymbol.text.toString())
        binding.atvSymbol.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ ->
            setScriptAndPolicy(binding.atvSymbol.text.toString())
        }
    }

    private fun setScriptAndPolicy(name: String) {
        // An unknown name yields a blank Symbol(). onClick repeats this lookup and rejects a
        // symbol whose id is 0.
        mSymbol = SymbolsRepository.getSymbolByName(name) ?: Symbol()
        mSymbolId = mSymbol.id
        currencyPolicy = CurrencyPolicyRepository.getCurrencyPolicyById(mSymbolId)
        if (currencyPolicy == null) {
            // The toast is shown only once, but fillPriceField still runs and returns early while
            // the policy is null.
            showAlertNoPolicy()
        }
        fillPriceField()
    }

    private fun setPriceContent() {
        // Builds the pattern from the symbol's digit count. With decimalDigits 2, the pattern is
        // "%.2f" and 1.23456 becomes "1.23". Locale.US keeps the decimal separator a dot.
        binding.tvBidVal.text = String.format(Locale.US, "%.${mSymbol.decimalDigits}f", mSymbol.bidWithSpread)
        binding.tvAskVal.text = String.format(Locale.US, "%.${mSymbol.decimalDigits}f", mSymbol.askWithSpread)

        binding.llBidBG.setBackgroundColor(mSymbol.getTextColor(mSymbol.bidChangeStatus))
        binding.llAskBG.setBackgroundColor(mSymbol.getTextColor(mSymbol.askChangeStatus))

        // NO_CHANGE replaces the color from getTextColor with a fixed blue background.
        if (mSymbol.bidChangeStatus == ChangeStatus.NO_CHANGE) {
            binding.llBidBG.setBackgroundColor(getColor(R.color.color_blue_700))
        }
        if (mSymbol.askChangeStatus == ChangeStatus.NO_CHANGE) {
            binding.llAskBG.setBackgroundColor(getColor(R.color.color_blue_700))
        }

        if (!::mSymbol.isInitialized && currencyPolicy == null) {
            showAlertNoPolicy()
        }
    }

    private fun showAlertNoPolicy() {
        // The isToastShowed flag makes every later call after the first do nothing.
        if (!isToastShowed) {
            val msg = getString(R.string.do_trade_no_policy)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            isToastShowed = true
        }
    }

    /**
     * Sets up an edit box so that focusing or clicking it can pre-fill a suggested price.
     */
    fun registerEditText(et: EditText) {
        et.setOnFocusChangeListener { _: View, setFocus: Boolean ->
            focusEditText(et, setFocus)
        }
        et.setOnClickListener {
            focusEditText(et, true)
        }
        // Keep the input type unchanged across the touch event
        et.setOnTouchListener { view, event ->
            val editText = view as EditText
            val inType = editText.inputType
            // The event is forwarded by hand, and returning true marks it as consumed, so no other
            // touch handling runs.
            editText.onTouchEvent(event)
            editText.inputType = inType
            true
        }
        // Adds the no-suggestions flag while keeping the input type already set on the field.
        et.inputType = et.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

    /**
     * Fills the at-price field only when it gains focus while empty. Any other edit text, or a
     * field that already has text, is left unchanged.
     */
    fun focusEditText(et: EditText, hasFocus: Boolean) {
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return
        }
        // Both ids come from the repository policy, but the offsets below are read from
        // mSymbol.currencyPolicy.
        val limitOffsetType = currencyPolicy!!.limitOffsetTypeId
        val stopOffsetType = currencyPolicy!!.stopOffsetTypeId
        if (et == binding.etAtPrice) {
            if (hasFocus) {
                if (binding.etAtPrice.text.isEmpty()) {
                    if (getPriceType() == 1) {
                        // Offsets are in units of the last decimal digit. With limitOffset 50 and
                        // decimalDigits 2, the amount is 50 / 10^2 = 0.5, so an ask of 100.00
                        // gives 99.50. When limitOffsetTypeId is 2, the second setText replaces
                        // this with low minus the same amount.
                        binding.etAtPrice.setText(mSymbol.formatPrice(mSymbol.askWithSpread - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))))
                        if (limitOffsetType == 2)  binding.etAtPrice.setText(mSymbol.formatPrice(mSymbol.low - (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))))
                    } else if (getPriceType() == 2) {
                        // Price type 2 adds the scaled stopOffset to askWithSpread. When
                        // stopOffsetTypeId is 2, the second setText uses high instead.
                        binding.etAtPrice.setText(mSymbol.formatPrice(mSymbol.askWithSpread + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))))
                        if (stopOffsetType == 2)  binding.etAtPrice.setText(mSymbol.formatPrice(mSymbol.high + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))))
                    }
                }
            }
        }
    }

    /**
     * Suggests a price whenever the field is empty: after a symbol is resolved or the price type
     * changes.
     */
    private fun fillPriceField() {
        if (currencyPolicy == null) {
            showAlertNoPolicy()
            return
        }
        val limitOffsetType = currencyPolicy!!.limitOffsetTypeId
        val stopOffsetType = currencyPolicy!!.stopOffsetTypeId
        if (binding.etAtPrice.text.isEmpty()) {
            if (getPriceType() == 1) {
                // For price type 1, the scaled limitOffset is added to bidWithSpread. With bid
                // 100.00, limitOffset 50 and 2 digits, the result is 100.50. The type-2 policy
                // overrides this with high plus the same amount.
                binding.etAtPrice.setText(mSymbol.formatPrice(mSymbol.bidWithSpread + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))))
                if (limitOffsetType == 2)  binding.etAtPrice.setText(mSymbol.formatPrice(mSymbol.high + (mSymbol.currencyPolicy!!.limitOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))))
            } else if (getPriceType() == 2) {
                binding.etAtPrice.setText(mSymbol.formatPrice(mSymbol.askWithSpread + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))))
                if (stopOffsetType == 2)  binding.etAtPrice.setText(mSymbol.formatPrice(mSymbol.high + (mSymbol.currencyPolicy!!.stopOffset / 10.0.pow(mSymbol.decimalDigits.toDouble()))))
            }
        }
    }

    /**
     * Maps spinner index 0 to 1 and index 1 to 2. Any other index, including no selection, falls
     * back to 1.
     */
    private fun getPriceType() : Int {
        return when (binding.spinnerType.selectedIndex) {
            0 -> 1
            1 -> 2
            else -> 1
        }
    }

    /**
     * Uses the same mapping as getPriceType: index 0 gives more-than code 1, index 1 gives
     * less-than code 2, and anything else gives 1.
     */
    private fun getConditionType() : Int {
        return when (binding.spinnerCondition.selectedIndex) {
            0 -> 1
            1 -> 2
            else -> 1
        }
    }

    /**
     * JSON text (what JedisClient sends, on its own thread) and ArrayList payloads refresh the
     * displayed quotes. Exceptions are logged so they never reach the notifier.
     */
    override fun update(o: Observable?, arg: Any?) {
        arg?.let {
            try {
                if (it is String) {
                    // The parse result is discarded. Text that is not valid JSON throws, the catch
                    // below logs it, and the display is not refreshed.
                    JSONObject(it.toString())
                    runOnUiThread { setPriceContent() }
                }
                else if (it is ArrayList<*>) {
                    // This branch calls setPriceContent directly on the thread that delivered the
                    // notification, without runOnUiThread.
                    setPriceContent()
                }

            } catch (e: Exception) {
                Log.e("error", e.toString())
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Switching type updates mAlertType, which onClick reads to pick the form, and shows only
        // the matching condition section.
        if (group?.id == R.id.rgAlertType) {
            when (checkedId) {
                R.id.rPrice -> {
                    mAlertType = AlertType.TYPE_PRICE
                    binding.clPriceCondition.visibility = View.VISIBLE
                    binding.clFreqCondition.visibility = View.GONE
                }
                R.id.rFrequent -> {
                    mAlertType = AlertType.TYPE_FREQ
                    binding.clPriceCondition.visibility = View.GONE
                    binding.clFreqCondition.visibility = View.VISIBLE
                }
            }
            group?.requestFocus()
        }
    }

    override fun onClick(v: View?) {
        // Price text and symbol are read fresh at submit time. A name typed without leaving the
        // field is still resolved here.
        val atPrice = binding.etAtPrice.text.toString()
        val userId = AppManager.instance.getLoggedInUserId().toInt()
        mSymbol = SymbolsRepository.getSymbolByName(binding.atvSymbol.text.toString()) ?: Symbol()
        mSymbolId = mSymbol.id
        if (mSymbol.id == 0) {
            val msg = getString(R.string.select_script)
            showErrorDialog(msg)
            return
        }
        when (v?.id) {
            R.id.bSubmit -> {
                if (mActionType == AlertActionType.NEW_ALERT) {
                    if (mAlertType == AlertType.TYPE_PRICE) {
                        // Empty, unparsable or zero input is rejected. For example, "abc" becomes
                        // null, then 0.0, and shows the price error.
                        if (atPrice == "" || (atPrice.toDoubleOrNull() ?: 0.0) == 0.0) {
                            v?.isEnabled = true
                            val msg = getString(R.string.do_trade_price)
                            showErrorDialog(msg)
                            return
                        }
                        // Condition and price types are sent as the 1/2 codes from the helpers,
                        // and the price is parsed from the validated text.
                        val priceAlert = DataModel.PriceAlertForm(getConditionType(), getPriceType(),
                            userId, mSymbol.id, "Price Alert", atPrice.toDouble())
                        showProgressHUD()
                        AlertRepository.newPriceAlert(arrayListOf(priceAlert), object : RequestCallBack {
                            override fun onSuccess(message: String) {
                                hideProgressHUD()
                                v?.isEnabled = true
                                // A non-empty server message keeps the screen open and shows it in
                                // a dialog. An empty message means success and closes the screen.
                                if (message.isNotEmpty()) {
                                    showResponseAlert(message)
                                } else {
                                    finish()
                                }
                            }

                            override fun onFailure(throwable: Throwable) {
                                hideProgressHUD()
                                v?.isEnabled = true
                                AppManager.instance.showError(throwable, null)
                            }
                        })

                    } else {
                        // Index i stands for i + 1 minutes, matching minutesList.
                        val mins = binding.spinnerMins.selectedIndex + 1
                        val freqAlert = DataModel.FrequentAlertForm(mins, userId, mSymbol.id, "Frequent Alert")
                        showProgressHUD()
                        AlertRepository.newFreqAlert(arrayListOf(freqAlert), object : RequestCallBack {
                            override fun onSuccess(message: String) {
                                hideProgressHUD()
                                v?.isEnabled = true
                                if (message.isNotEmpty()) {
                                    showResponseAlert(message)
                                } else {
                                    finish()
                                }
                            }

                            override fun onFailure(throwable: Throwable) {
                                hideProgressHUD()
                                v?.isEnabled = true
                                AppManager.instance.showError(throwable, null)
                            }
                        })
                    }
                } else {
                    if (mAlertType == AlertType.TYPE_PRICE) {
                        if (atPrice == "" || (atPrice.toDoubleOrNull() ?: 0.0) == 0.0) {
                            v?.isEnabled = true
                            val msg = getString(R.string.do_trade_price)
                            showErrorDialog(msg)
                            return
                        }
                        // An update carries the edited alert's id and the toggle state, which
                        // decides whether the alert stays enabled.
                        val priceAlert = DataModel.UpdatePriceForm(getConditionType(), getPriceType(), mSymbol.id, "Update Price Alert", atPrice.toDouble(), mAlert.id, binding.ibCheck.isChecked)
                        showProgressHUD()
                        AlertRepository.updatePriceAlert(priceAlert, object : RequestCallBack {
                            override fun onSuccess(message: String) {
                                hideProgressHUD()
                                v?.isEnabled = true
                                if (message.isNotEmpty()) {
                                    showResponseAlert(message)
                                } else {
                                    finish()
                                }
                            }

                            override fun onFailure(throwable: Throwable) {
                                hideProgressHUD()
                                v?.isEnabled = true
                                AppManager.instance.showError(throwable, null)
                            }
                        })

                    } else {
                        val mins = binding.spinnerMins.selectedIndex + 1
                        // mAlert is only assigned by fillAlert, which runs in edit mode before
                        // this branch can be reached.
                        val freqAlert = DataModel.UpdateFreqAlertForm(mSymbol.id, mins, "Update Frequent Alert", mAlert.id, binding.ibCheck.isChecked)
                        showProgressHUD()
                        AlertRepository.updateFreqAlert(freqAlert, object : RequestCallBack {
                            override fun onSuccess(message: String) {
                                hideProgressHUD()
                                v?.isEnabled = true
                                if (message.isNotEmpty()) {
                                    showResponseAlert(message)
                                } else {
                                    finish()
                                }
                            }

                            override fun onFailure(throwable: Throwable) {
                                hideProgressHUD()
                                v?.isEnabled = true
                                AppManager.instance.showError(throwable, null)
                            }
                        })
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Stops JedisClient from calling update on a destroyed activity.
        JedisClient.deleteObserver(this)
        super.onDestroy()
    }

    override fun onPause() {
        // Hides the soft keyboard before the screen loses the foreground.
        hideKeyboard()
        super.onPause()
    }

    private fun showResponseAlert(msg: String) {
        // Any message containing "failed to connect to", in any case, is replaced by the localized
        // connection error. Other messages are shown as received.
        val message = if (msg.contains("failed to connect to", true)) {
            ATraderApp.appContext.getString(R.string.failed_connect_server)
        } else {
            msg
        }

        val dialogBuilder = AlertDialog.Builder(this)
        // The dialog title is the current server's name, and OK only dismisses the dialog.
        dialogBuilder.setTitle(AppManager.instance.getCurrentServerName())
            .setMessage(message)
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, whichButton -> dialog.cancel() }
        dialogBuilder.show()
    }
}
