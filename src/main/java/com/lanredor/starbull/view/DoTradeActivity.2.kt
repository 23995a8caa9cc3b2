package com.lanredor.starbull.view

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RadioGroup
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.CurrencyPolicyRepository
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.databinding.ActivityDoTradeBinding
import java.util.Locale
import java.util.Observer

class DoTradeActivity : BaseActivity(), View.OnClickListener, Observer, RadioGroup.OnCheckedChangeListener {
    private lateinit var binding: ActivityDoTradeBinding

    private var mSymbolId: Int = 0
    private var mActionType: ActionType = ActionType.NEW_TRADE
    private lateinit var mSymbol: Symbol
    private var currencyPolicy: CurrencyPolicy? = null

    private var symbol: Symbol? = null

    override fun onResume() {
        super.onResume()
        // The observer is added here and removed in onPause, so updates arrive only while this
        // screen is in front.
        JedisClient.addObserver(this)
        // The amount starts at the policy's minimum per deal, with validLotsLocation decimals: 0.1
        // with 2 gives "0.10".
        binding.etAmount.setText(String.format(Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f", currencyPolicy?.minimumAmountPerDeal))
        val trades = TradesRepository.mPositions
                .filter { x -> x.posCurrencyId == mSymbolId }
        // Stop order types are hidden only when the server setting is on and there is no open
        // position in this symbol.
        if (ATraderApp.prefs.pull("selectedServerHideBuyStopSellStop", false)
            && trades.isEmpty()
        ) {
            binding.rBuyStop.visibility = View.GONE
            binding.rSellStop.visibility = View.GONE
        }

        if (ServersRepository.getCurrentServer().commissionAsPremium) {
            binding.tvBid.text = getString(R.string.sell)
            binding.tvAsk.text = getString(R.string.buy)
        }

        if (AppManager.getInstance().currentUser().isPhysical()) {
            binding.tvBid.text = getString(R.string.sell)
            binding.tvAsk.text = getString(R.string.buy)
        }

        var buyOnly: Boolean
        var sellOnly = true

        val mCurrencyPolicy = mSymbol.currencyPolicy
        // Without a policy both sides count as allowed, so only the symbol's own flags decide.
        if (mCurrencyPolicy == null) {
            buyOnly = true
            sellOnly = true
        } else {
            buyOnly = mCurrencyPolicy.buyOnly
            sellOnly = mCurrencyPolicy.sellOnly
        }

        // Buy controls stay only when both the symbol and its policy allow buying; once they are
        // hidden, the sell limit option is preselected.
        if (!mSymbol.buyOnly || !buyOnly) {
            binding.bBuy.visibility = View.GONE
            binding.rBuyStop.visibility = View.GONE
            binding.rBuyLimit.visibility = View.GONE
            binding.rSellLimit.isChecked = true
        }

        if (!mSymbol.sellOnly || !sellOnly) {
            binding.bSell.visibility = View.GONE
            binding.rSellStop.visibility = View.GONE
            binding.rSellLimit.visibility = View.GONE
        }

        // Physical users with no sellable amount for this symbol get no sell controls.
        if (AppManager.getInstance().currentUser().isPhysical()) {
            if (getMaxSellAmount(mSymbol).isEmpty()) {
                binding.bSell.visibility = View.GONE
                binding.rSellStop.visibility = View.GONE
                binding.rSellLimit.visibility = View.GONE
            }
        }
        // Start from the plain buy/sell layout; the branch below then shows the panel for this
        // action.
        binding.llBuySell.visibility = View.VISIBLE
        binding.clPrice.visibility = View.GONE

        binding.clSl.visibility = View.GONE
        binding.clTp.visibility = View.GONE
        binding.clExpiry.visibility = View.GONE
        binding.llPlace.visibility = View.GONE

        when (mActionType) {
            // New trades go straight to buy/sell, so the order type group is hidden.
            ActionType.NEW_TRADE -> binding.rgOrderType.visibility = View.GONE
            ActionType.CLOSE_POSITION, ActionType.MANAGE_POSITION -> fillMarket()
            ActionType.UPDATE_ENTRY -> fillPending()
            ActionType.UPDATE_SLTP -> fillManage()
            else -> {
                fillMarket()
            }
        }

        setContent()

        //hide the comment layout on root click
        binding.root.setOnClickListener {
            binding.layoutComment.visibility = View.GONE
        }
        setEditTextImeOptions()
        setPhysicalStyle()
    }

    private fun setupScriptField() {
        binding.atvSymbol.setOnClickListener { binding.atvSymbol.showDropDown() }
        binding.atvSymbol.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.atvSymbol.showDropDown()
            } else {
                // Leaving the field commits whatever was typed as the symbol.
                setScriptAndPolicy(binding.atvSymbol.text.toString())
            }
        }
        val symbols = SymbolsRepository.symbolsList
                .filter { x -> x.currencyTypeId == 1 }
                .map { obj: Symbol -> obj.name }
        val adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_1, symbols)
        binding.atvSymbol.setAdapter(adapter)
        // Without a symbol id, or with a name not in the list, the first symbol is used; this
        // needs at least one symbol of type 1.
        if (mSymbolId == 0) {
            binding.atvSymbol.setText(symbols[0])
        } else {
            val indexOf = symbols.indexOf(mSymbol.name)
            if (indexOf < 0) {
                binding.atvSymbol.setText(symbols[0])
            } else {
                binding.atvSymbol.setText(symbols[indexOf])
            }
        }
        setScriptAndPolicy(binding.atvSymbol.text.toString())

        binding.atvSymbol.onItemClickListener =
                AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                    val symbol = symbols[position]
                    setScriptAndPolicy(binding.atvSymbol.text.toString())
                }

        // Only new trades let the user change the symbol.
        if (mActionType != ActionType.NEW_TRADE) {
            binding.atvSymbol.isEnabled = false
        }
    }


    private fun setScriptAndPolicy(name: String) {
        var symbolByName: Symbol? = SymbolsRepository.getSymbolByName(name)
        // An unknown name falls back to an empty Symbol, so mSymbol is always set.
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

    override fun onPause() {
        super.onPause()
        JedisClient.deleteObserver(this)
    }

}
