package com.lanredor.starbull.view

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.RadioGroup
import android.widget.Toast
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.CurrencyPolicyRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import java.util.Locale
import java.util.Observer

class DoTradeActivity : BaseActivity(), Observer, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private lateinit var binding: ActivityDoTradeBinding

    private var mTicketId = 0L

    private var mActionType = ActionType.NEW_TRADE

    private var clickedBtn: View? = null

    private var mSymbolId = 0

    // Flag indicating whether it is a managed order.
    private var isManagedOrder = false
    private var mTradeType = 0

    private var mBuySellType = 0

    private var mAmount = 0.0

    private var mSymbol: Symbol? = null

    private var mAtPrice = 0.0
    private var mHedgeTicketID: String = "0"
    private var mHedgeAmount = 0.0

    private var currencyPolicy: CurrencyPolicy? = null

    private var amount = 0.0
    private var isToastShowed = false
    private var lastPrice = 0.0
    private var position: Trade? = null
    private var sl: Double? = null
    private var symbol: Symbol? = null
    private var tp: Double? = null
    private var mMarketState = true

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityDoTradeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Extras are read only when present. Otherwise the field defaults stay, mSymbol stays null
        // and setupScriptField is not called.
        intent.extras?.let {
            mActionType = ActionType.from(intent.getIntExtra("ActionType", 0))
            mAmount = intent.getDoubleExtra("Amount", 0.0)
            mSymbolId = intent.getIntExtra("SymbolId", 2)
            mTradeType = intent.getIntExtra("TradeType", 0)
            mBuySellType = intent.getIntExtra("BuySell", 1)
            mTicketId = intent.getLongExtra("TicketId", 1)
            isManagedOrder = intent.getBooleanExtra("IsManagedOrder", false)
            binding.atvSymbol.setText(intent.getStringExtra("SymbolName"))

            // Falls back to a new Symbol so mSymbol is never null after this block.
            mSymbol = SymbolsRepository.getSymbolById(mSymbolId) ?: Symbol()
            // The currency policy is looked up with the symbol id and may be null.
            currencyPolicy = CurrencyPolicyRepository.getCurrencyPolicyById(mSymbolId)
            setupScriptField()
        }

        binding.rgTradeType.setOnCheckedChangeListener(this)
        binding.rgOrderType.setOnCheckedChangeListener(this)

        binding.bBuy.setOnClickListener(this)
        binding.bSell.setOnClickListener(this)
        binding.bClose.setOnClickListener(this)
        binding.bCloseByHedge.setOnClickListener(this)
        binding.bPlace.setOnClickListener(this)

        binding.spTicketSelect.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Entries look like "...: <ticket> (..., <amount>)"
                var item = parent?.getItemAtPosition(position).toString()
                if (item.equals("N/A", ignoreCase = true) || item.equals("", ignoreCase = true)) {
                    // "N/A" or an empty entry is stored as the ticket ID itself, and mHedgeAmount
                    // keeps its previous value.
                    mHedgeTicketID = item
                } else {
                    // Entries must read like "Ticket: 123 (Buy, 0.50)". The ticket is the trimmed
                    // text from two characters after the first ":" up to "(", giving "123". The
                    // amount is the text from two characters after the first "," up to ")", giving
                    // 0.5.
                    mHedgeTicketID = item.substring(item.indexOf(":") + 2, item.indexOf("(")).trim { it <= ' ' }
                    val s = item.substring(item.indexOf(",") + 2, item.indexOf(")"))
                    mHedgeAmount = s.trim { it <= ' ' }.toDouble()
                }
                if (!item.equals("N/A", ignoreCase = true) && !item.equals("", ignoreCase = true)) {
                    // The toast is shown only for real ticket entries.
                    Toast.makeText(ATraderApp.currentActivity(), "Selected: $item", Toast.LENGTH_LONG).show()
                }
                // The amount is capped at the smaller of the requested amount and the hedge
                // ticket's amount. For example, 2.0 and 0.5 give 0.5.
                val mMaxAllowedLots = if (mAmount > mHedgeAmount) mHedgeAmount else mAmount
                // Locale.US keeps "." as the decimal separator whatever the device locale. The
                // decimal places come from validLotsLocation, so 0.5 with 2 places shows "0.50".
                // This setText also fires the etAmount watcher.
                binding.etAmount.setText(String.format(Locale.US,"%."+AppManager.getInstance().validLotsLocation+"f", mMaxAllowedLots))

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
        binding.bExpiryDate.setOnClickListener(this)
        binding.etExpiry.setOnClickListener(this)
        // The expiry field takes no typing or keyboard. It is changed only through its click
        // handler.
        binding.etExpiry.isFocusable = false
        binding.etExpiry.isFocusableInTouchMode = false
        binding.etExpiry.inputType = InputType.TYPE_NULL

        binding.etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            // The amount is revalidated on every keystroke. The close button title is refreshed
            // only when closing a position.
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                checkAmountValid()

                if (mActionType == ActionType.CLOSE_POSITION) {
                    setCloseBtnTitle()
                }
            }

            override fun afterTextChanged(charSequence: Editable?) {}
        })
        // Edits to the price, SL and TP fields all run the same price check.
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

        registerEditText(binding.etAmount)
        registerEditText(binding.etAtPrice)
        registerEditText(binding.etSl)
        registerEditText(binding.etTp)
    }

}
