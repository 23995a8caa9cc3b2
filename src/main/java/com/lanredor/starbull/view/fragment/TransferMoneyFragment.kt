/*
 * Runs a screen that moves money or part of an open position from the logged-in account to another
 * account id. The setup path is onCreateView, then onActivityCreated and then setupView. That path
 * shows or removes the money and position tabs according to the AppManager permissions, and it
 * fills the deal and currency spinners. onClick checks the fields, builds a money form or a list
 * of position forms, and sends them through TradesRepository with a RequestCallBack. A money
 * success shows its alert after a 500 ms timer. A position success only stores the deal, amount
 * and receiver and sets a flag, and the alert appears when the funds notification arrives while
 * the fragment is resumed.
 */
package com.lanredor.starbull.view.fragment

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.NetDeal
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.TransferMoneyFragmentBinding
import com.lanredor.starbull.utils.NotificationService
import com.lanredor.starbull.view.DoTradeActivity
import com.lanredor.starbull.view.viewmodel.TransferMoneyViewModel
import com.google.android.material.tabs.TabLayout

import gun0912.tedkeyboardobserver.TedKeyboardObserver

import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Observer
import java.util.Timer
import java.util.TimerTask

/**
 * Registers itself as the submit button's click listener in setupView, so every submit press
 * arrives in onClick.
 */
class TransferMoneyFragment : BaseFragment(), View.OnClickListener {
    private lateinit var binding: TransferMoneyFragmentBinding
    private lateinit var viewModel: TransferMoneyViewModel

    /**
     * Maps each account's display string to its id, rebuilt from UserRepository.accounts on every
     * setupSpinners call.
     */
    var mUsersHash = HashMap<String, Long>()
    /**
     * Maps each position's detail string to its ticket id; with duplicate detail strings
     * associateBy keeps the last position.
     */
    var mPositionsHash: MutableMap<String, Long> = HashMap()
    var mReceiverId: Long = 0
    /**
     * Keyed by netDealDetail(); when two deals share a detail string only the later one is kept,
     * yet both strings remain in mNetDealStrings and both resolve to that later deal.
     */
    var mNetDealsHash: MutableMap<String, NetDeal> = HashMap()
    /**
     * Same order as the spPosition items, so the spinner's selectedIndex indexes straight into
     * this list.
     */
    var mNetDealStrings = ArrayList<String>()
    private var userNames: ArrayList<String> = ArrayList<String>()
    private var positions: ArrayList<String> = ArrayList<String>()
    /**
     * Index 0 is the base-currency label and index 1 the user's base currency name, matching
     * spinnerBase positions; stays empty until setBaseDropDownVisibility fills it.
     */
    var currencyNames: ArrayList<String> = ArrayList<String>()
    /**
     * Together with mStrAmount and mReceiverId, holds a successful position transfer until
     * getFSObserver shows its alert.
     */
    var mTransferedNetDeal = NetDeal()
    var mStrAmount = ""
    /**
     * Assigned in setupSpinners from the account list, falling back to a default User when the
     * logged-in id is not found.
     */
    private lateinit var currentUser : User
    /**
     * Assigned only by setBaseDropDownVisibility in its non-base-currency money-tab branch;
     * reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var baseCurrency : Symbol

    var isShowTransferMoneyAlert = false
    /**
     * Set on a position transfer success and cleared by transferPositionAlert, so each success
     * yields one alert on the next funds notification.
     */
    var isShowTransferPositionAlert = false

    companion object {

        fun newInstance() = TransferMoneyFragment()
    }
    /**
     * Returns a new array with the elements of first followed by those of second, e.g. [a, b] and
     * [c] give [a, b, c].
     */
    fun <T> join(first: Array<T>, second: Array<T>): Array<T> { return first + second }

    /**
     * setTitle runs before inflation because it writes to the toolbar, not to this binding.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        setTitle()
        this.binding = TransferMoneyFragmentBinding.inflate(inflater, container, false)
        return this.binding.root
    }
    /**
     * Starts with the combined title and switches to a single-purpose title only when exactly one
     * of the two permissions is granted; with both or neither the combined title stays.
     */
    fun setTitle(){
        var strTitle: String? = activity?.getString(R.string.transfer_m_p)
        if(AppManager.instance.canTransferMoney && !AppManager.instance.canTransferPosition) {
            strTitle = activity?.getString(R.string.transfer_money)
        }
        if(!AppManager.instance.canTransferMoney && AppManager.instance.canTransferPosition) {
            strTitle = activity?.getString(R.string.transfer_position)
        }
        toolBar()?.text = strTitle
    }
    /**
     * The view model must exist and the binding must be inflated before setupView runs, since
     * setupView reads the binding throughout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(TransferMoneyViewModel::class.java)

        setupView()

        activity?.let { act ->
            act.let {
                // Pads the bottom of llTransfer while the soft keyboard is open so that the lower
                // fields can scroll above it, and restores a 10 px padding when the keyboard
                // closes.
                TedKeyboardObserver(it).listen {
                    if(it){
                        // Converts 220 dp to pixels and rounds. For example, density 2.625 gives
                        // 577.5, plus 0.5 is 578.0, and the padding is 578 px.
                        val pixels = 220 * Resources.getSystem().displayMetrics.density
                        val extraspace = (pixels + 0.5f).toInt()
                        binding.llTransfer.setPadding(0,0,0, extraspace)
                    }else{
                        binding.llTransfer.setPadding(0,0,0,10)
                    }
                }
            }
        }
    }

    /**
     * Re-applies the title whenever the fragment becomes visible again after being hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden) {
            setTitle()
        }
    }

    /**
     * Observers are registered here and removed in onPause, so notifications are handled only
     * while the fragment is resumed; one that fires while paused is not seen.
     */
    override fun onResume() {
        super.onResume()
        hideKeyboardFrom(ATraderApp.appContext, binding.etReceiver)
        NotificationService.instance.addObserver(Constants.GETOPENPOSITIONS_NOTIFICATION, getOpenPositionsObserver)
        NotificationService.instance.addObserver(Constants.GET_FS_NOTIFICATION, getFSObserver)
    }
    override fun onPause() {
        super.onPause()
        NotificationService.instance.removeObserver(Constants.GETOPENPOSITIONS_NOTIFICATION, getOpenPositionsObserver)
        NotificationService.instance.removeObserver(Constants.GET_FS_NOTIFICATION, getFSObserver)
    }
    /**
     * Fires on each funds notification, and the flag lets only the first one after a position
     * success show the alert; transferPositionAlert posts the dialog to the UI thread itself.
     */
    private val getFSObserver = Observer { observable, any ->
        if(isShowTransferPositionAlert){
            transferPositionAlert(mStrAmount, mReceiverId, mTransferedNetDeal)
        }
    }
    /**
     * Rebuilds the user, position and net-deal lists whenever open positions are refreshed.
     */
    private val getOpenPositionsObserver = Observer { observable, any ->
        setupSpinners()
    }

    /**
     * The position check runs first and the money check second, so when both are allowed the money
     * block's visibility wins and the money controls show at start. When neither is allowed both
     * tabs are removed.
     */
    private fun setupView() {
        val isTransferPositionAllowed = AppManager.instance.canTransferPosition
        if(!isTransferPositionAllowed){
            val tab = binding.tabTransferOption.getTabAt(1)
            if (tab != null) {
                binding.tabTransferOption.removeTab(tab)
            }
        }else{
            binding.clPosition.visibility = View.VISIBLE
            binding.rgMoneyType.visibility = View.GONE
        }

        val isTransferMoneyAllowed = AppManager.instance.canTransferMoney
        if(!isTransferMoneyAllowed){
            val tab = binding.tabTransferOption.getTabAt(0)
            if (tab != null) {
                binding.tabTransferOption.removeTab(tab)
            }
            binding.rgMoneyType.visibility = View.GONE
            binding.clPosition.visibility = View.VISIBLE
        }else{
            binding.clPosition.visibility = View.GONE
            binding.rgMoneyType.visibility = View.VISIBLE
        }

        // Tab 0 is treated as the money tab; after each switch setBaseDropDownVisibility runs last
        // and may hide the base-currency row that the money branch just made visible.
        binding.tabTransferOption.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab?.getPosition() == 0) {
                    binding.clPosition.visibility = View.GONE
                    binding.rgMoneyType.visibility = View.VISIBLE
                    binding.tvAmount.text = ATraderApp.appContext.getString(R.string.trade_amount)
                    binding.clBaseCurrency.visibility = View.VISIBLE
                    // Physical users and credit-only servers get no balance/credit choice.
                    // getTransferType then gives balance to physical users and credit on credit-only servers.
                    if(AppManager.instance.currentUser().isPhysical || ServersRepository.currentServer.creditTransferOnly){
                        binding.rgMoneyType.visibility = View.GONE
                    }
                } else {
                    binding.rgMoneyType.visibility = View.GONE
                    binding.clPosition.visibility = View.VISIBLE
                    binding.clBaseCurrency.visibility = View.GONE

                    if(AppManager.instance.currentUser().isPhysical){
                        binding.tvAmount.text = ATraderApp.appContext.getString(R.string.quantity)
                    }
                }
                setBaseDropDownVisibility()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        // These three checks settle the balance/credit choice at start: hidden for physical users,
        // on the position tab, and for non-physical users on a credit-only server.
        if(!AppManager.instance.currentUser().isPhysical && !isPositionTab()){
            binding.rgMoneyType.visibility = View.VISIBLE
        }else{
            binding.rgMoneyType.visibility = View.GONE
        }

        if(AppManager.instance.currentUser().isPhysical && isPositionTab()){
            binding.tvAmount.text = ATraderApp.appContext.getString(R.string.quantity)
        }

        if(ServersRepository.currentServer.creditTransferOnly && !AppManager.instance.currentUser().isPhysical ){
            binding.rgMoneyType.visibility = View.GONE
        }
        binding.bSubmit.setOnClickListener(this)
        clearFields()

        setupSpinners()
    }

    /**
     * Called at setup and after each server response that reaches onSuccess; a failure keeps the
     * entered values.
     */
    internal fun clearFields() {
        binding.etAmount.setText("")
        binding.etComment.setText("")
        binding.etReceiver.setText("")
        binding.etPassword.setText("")
    }

    /**
     * The casts hold because the standard library builds map results as ArrayList and associateBy
     * results as LinkedHashMap, a HashMap subclass.
     */
    private fun setupSpinners() {
        mUsersHash = UserRepository.accounts.associateBy({ it.accountString() }, { it.id.toLong() }) as HashMap<String, Long>
        mPositionsHash = TradesRepository.mPositions.associateBy({ it.positionDetail() }, { it.ticketID }) as MutableMap<String, Long>

        userNames = UserRepository.accounts.map {
            it.accountString()
        } as ArrayList<String>

        positions = TradesRepository.mPositions.map {
            it.positionDetail()
        } as ArrayList<String>

        currentUser = UserRepository.accounts.findLast { it.id == AppManager.instance.loggedInUserId } ?: User()
        binding.tvSender.text = currentUser.accountString()

        // Buy deals are added before sell deals, and this order becomes the spinner order.
        val netDeals: MutableList<NetDeal> = arrayListOf()
        netDeals += AppManager.instance.buyNetDeals
        netDeals += AppManager.instance.sellNetDeals

        mNetDealsHash = netDeals.associateBy( {it.netDealDetail()}, {it}) as HashMap<String, NetDeal>

        mNetDealStrings = netDeals.map {
            it.netDealDetail()
        } as ArrayList<String>

        binding.spPosition.setItems(mNetDealStrings)

        setBaseDropDownVisibility()

    }

    /**
     * A currency id of "1" counts as the base currency, and the conversion dropdown appears only
     * for other currencies on the money tab.
     */
    private fun setBaseDropDownVisibility(){
        val isBaseCurrency = AppManager.instance.loggedUserCurrencyId.equals("1", ignoreCase = true)
        if(!isBaseCurrency && !isPositionTab()){
            binding.clBaseCurrency.visibility = View.VISIBLE
            baseCurrency = AppManager.instance.loggedInUserBaseCurrency
            currencyNames = arrayListOf(getString(R.string.base_currency), baseCurrency.name)
            binding.spinnerBase.setItems(currencyNames)

        }else{
            binding.clBaseCurrency.visibility = View.GONE
        }
    }
    /**
     * 1 is balance and 2 is credit. Physical users always get 1, others on a credit-only server 2,
     * and an unchecked radio group gives 1.
     */
    internal fun getTransferType() : Int{
        val isPhysical = AppManager.instance.currentUser().isPhysical
        if(isPhysical){
            return 1
        }
        if(ServersRepository.currentServer.creditTransferOnly){
            return 2
        }
        when(binding.rgMoneyType.checkedRadioButtonId){
            R.id.rBalance -> return 1
            R.id.rCredit -> return 2
            else -> return 1
        }
    }

    /**
     * The button is disabled at once to block double submits. Every early return and both
     * callbacks re-enable it. The checks run in this order: receiver, amount, sender equals
     * receiver, and then second password.
     */
    override fun onClick(view: View?) {

        view?.isEnabled = false
        val act = ATraderApp.mainActivity
        var strAmount : String = binding.etAmount.text.toString()
        val senderId : Long = currentUser.id.toLong()
        var receiverId : Long = 0

        if(binding.etReceiver.text.isEmpty()) {
            view?.isEnabled = true
            val msg = getString(R.string.fill_receiver)
            act.showErrorDialog(msg)
            return
        }else{
            // toLong throws a NumberFormatException if the receiver text is not a whole number.
            receiverId = binding.etReceiver.text.toString().toLong()
        }

        val strPassword = binding.etPassword.text.toString()
        // Empty, unparsable or zero amounts are all rejected. For example, "abc" gives null, which
        // becomes 0.0, and "0.00" also gives 0.0.
        if(strAmount == ""  || (strAmount.toDoubleOrNull() ?: 0.0) == 0.0){
            view?.isEnabled = true
            val msg = getString(R.string.do_trade_amount)
            act.showErrorDialog(msg)
            return
        }
        if(senderId == receiverId){
            view?.isEnabled = true
            val msg = getString(R.string.transfer_sender_error)
            act.showErrorDialog(msg)
            return
        }
        if(strPassword.isEmpty()){
            view?.isEnabled = true
            val msg = getString(R.string.fill_second_password)
            act.showErrorDialog(msg)
            return
        }
        when (view?.id) {
            R.id.bSubmit -> {
                if(!isPositionTab()){
                    var amount = strAmount.toDouble()
                    // Spinner index 1 is the base currency, so only then is the amount converted;
                    // strAmount keeps the typed value for the alert text.
                    if(binding.spinnerBase.selectedIndex == 1) {
                        amount = AppManager.instance.convertToSpecificBaseCurrency(BigDecimal(amount), baseCurrency).toDouble()
                    }
                    val  transferMoneyForm = DataModel.TransferMoneyForm(
                        receiverId,
                        senderId,
                        strPassword,
                        getTransferType(),
                        amount,
                        binding.etComment.text.toString())

                    act.showProgressHUD()
                    TradesRepository.transferMoney(transferMoneyForm, object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            act.hideProgressHUD()
                            view?.isEnabled = true
                            if(message.isNotEmpty()){
                                // Success is detected by the substring "done successfully", and
                                // any other non-empty message goes to showResponseAlert; an empty
                                // message shows nothing.
                                if(message.contains("done successfully", ignoreCase = true)){

                                    // The alert runs on the timer's thread after 500 ms. The alert
                                    // methods post their dialog with runOnUiThread, and cancel()
                                    // ends the timer thread. getTransferType is read again when
                                    // the timer fires, not at submit time.
                                    val timer = Timer()
                                    timer.schedule(object : TimerTask() {
                                        override fun run() {
                                            if(getTransferType() ==1){
                                                transferBalanceAlert(strAmount, receiverId)
                                            }else{
                                                transferCreditAlert(strAmount, receiverId)
                                            }
                                            timer.cancel()
                                        }
                                    }, 500)
                                }else{
                                    showResponseAlert(message)
                                }
                            }
                            clearFields()
                        }
                        override fun onFailure(t: Throwable) {
                            act.hideProgressHUD()
                            view?.isEnabled = true
                            val message = t.message
                            message?.let { showResponseAlert(it) }
                        }
                    })
                }else{
                    // With no net deals the spinner has no valid index, so the transfer stops
                    // here.
                    if(mNetDealStrings.size == 0) {
                        view?.isEnabled = true
                        val msg = getString(R.string.no_position_for_transfer)
                        act.showErrorDialog(msg)
                        return
                    }
                    // A detail string missing from the map falls back to an empty NetDeal.
                    val netDeal = mNetDealsHash[mNetDealStrings[binding.spPosition.selectedIndex]] ?: NetDeal()
                    // Shows the available amount with validLotsLocation decimals. For example,
                    // with 2 decimals an amount of 1.5 prints as "1.50".
                    if(strAmount.toDouble() > netDeal.amount.toDouble()){
                        val formattedAmount = String.format(Locale.US, "%.${AppManager.instance.validLotsLocation}f", netDeal.amount)
                        AlertDialog.Builder(ATraderApp.currentActivity())
                            .setTitle(ATraderApp.appContext.getString(R.string.insufficient_deal))
                            .setMessage(java.lang.String.format(getString(R.string.bigger_amount_transfer_error), formattedAmount))
                            .setPositiveButton(ATraderApp.appContext.getString(R.string.buy_more)) { dialog, id ->
                                dialog.cancel()
                                ATraderApp.mainActivity
                                // Opens a new trade for the deal's symbol; the non-null assertions
                                // throw if the deal carries no symbol.
                                val intent = Intent(ATraderApp.currentActivity(), DoTradeActivity::class.java)
                                intent.putExtra("ActionType", ActionType.NEW_TRADE.value )
                                intent.putExtra("SymbolId", netDeal.symbol!!.id )
                                intent.putExtra("SymbolName", netDeal.symbol!!.name )
                                ATraderApp.currentActivity()!!.startActivity(intent)
                            }
                            .setNegativeButton(ATraderApp.appContext.getString(R.string.btn_ok)) { dialog, id ->
                            }.show()
                        view?.isEnabled = true
                        return
                    }
                    // The forms must be built here, before any callback runs clearFields, because
                    // transferPositionForms reads the receiver and password fields.
                    val transferPositionForms = transferPositionForms(netDeal, strAmount.toDouble())
                    ATraderApp.prefs.pull(Constants.IS_PHYSICAL,
                        false)

                    act.showProgressHUD()
                    TradesRepository.transferPosition(transferPositionForms, object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            act.hideProgressHUD()
                            view?.isEnabled = true
                            if(message.isNotEmpty()){
                                if(message.contains("done successfully", ignoreCase = true)){

                                    // No alert is shown yet; these values wait for the next funds
                                    // notification, which getFSObserver turns into
                                    // transferPositionAlert.
                                    isShowTransferPositionAlert = true
                                    mTransferedNetDeal = netDeal
                                    mStrAmount = strAmount
                                    mReceiverId = receiverId

                                }else{
                                    showResponseAlert(message)
                                }
                            }
                            clearFields()
                        }
                        override fun onFailure(t: Throwable) {
                            act.hideProgressHUD()
                            view?.isEnabled = true
                            val message = t.message
                            message?.let { showResponseAlert(it) }
                        }
                    })

                }
            }
        }
    }

    /**
     * The funds figure is the account's credit from FSRepository. The currency sign is added in
     * brackets to both strings, and only the amount gets the base-currency suffix. For example,
     * sign S and a chosen currency N give "<amount>(S) N".
     */
    internal fun transferCreditAlert(strAmount: String, receiverId: Long){
        var strMoney = AppManager.instance.formatMoneyNoConvert(strAmount.toDouble())
        var fundString = AppManager.instance.formatSummaryMoney(FSRepository.mFs.credit)
        val user = AppManager.instance.currentUser()
        val currencySign = user.currencySign
        if(currencySign.isNotEmpty()) {
            fundString += "(" + currencySign + ")"
            strMoney += "(" + currencySign + ")"
        }
        strMoney += getBaseCurrencyStr()
        val strDetail = String.format(ATraderApp.appContext.getString(R.string.transfer_money_credit_alert), strMoney, receiverId.toString(), fundString)
        ATraderApp.currentActivity()!!.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(AppManager.instance.currentServerName)
                .setMessage(strDetail)
                .setPositiveButton(android.R.string.ok) { dialog, id ->
                    dialog.cancel()
                    ATraderApp.mainActivity.switchToQuotes()
                }
                .show()
        }
    }
    /**
     * The funds figure is balance minus used margin. For example, a balance of 1000 and a used
     * margin of 250 show 750, formatted by formatSummaryMoney.
     */
    internal fun transferBalanceAlert(strAmount: String, receiverId: Long){
        var strMoney = AppManager.instance.formatMoneyNoConvert(strAmount.toDouble())
        var fundString = AppManager.instance.formatSummaryMoney( FSRepository.mFs.balance - FSRepository.mFs.usedMargin)
        val user = AppManager.instance.currentUser()
        val currencySign = user.currencySign
        if(currencySign.isNotEmpty()) {
            fundString += "(" + currencySign + ")"
            strMoney += "(" + currencySign + ")"
        }
        strMoney += getBaseCurrencyStr()
        val strDetail = String.format(ATraderApp.appContext.getString(R.string.transfer_money_alert), strMoney, receiverId.toString(), fundString)
        ATraderApp.currentActivity()!!.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(AppManager.instance.currentServerName)
                .setMessage(strDetail)
                .setPositiveButton(android.R.string.ok) { dialog, id ->
                    dialog.cancel()
                    ATraderApp.mainActivity.switchToQuotes()
                }
                .show()
        }
    }
    /**
     * The flag is cleared right after the dialog is posted, so later funds notifications do not
     * repeat the alert.
     */
    private fun transferPositionAlert(strAmount: String, receiverId: Long, netDeal : NetDeal){
        val formattedAmount = AppManager.instance.formatAmount(strAmount.toDouble())
        val symbolName = netDeal.symbolName
        var fundString = AppManager.instance.formatSummaryMoney(FSRepository.mFs.balance - FSRepository.mFs.usedMargin)
        val user = AppManager.instance.currentUser()
        val currencySign = user.currencySign
        if(currencySign.isNotEmpty()) {
            fundString += "(" + currencySign + ")"
        }
        val strDetail = String.format(ATraderApp.appContext.getString(R.string.transfer_position_alert), formattedAmount, symbolName, receiverId.toString(), fundString)
        ATraderApp.currentActivity()!!.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(AppManager.instance.currentServerName)
                .setMessage(strDetail)
                .setPositiveButton(android.R.string.ok) { dialog, id ->
                    dialog.cancel()
                    ATraderApp.mainActivity.switchToQuotes()
                }
                .show()
        }
        isShowTransferPositionAlert = false
    }
    /**
     * Splits the amount across the deal's source positions in ascending ticket order, taking each
     * position's remaining amount until the request is covered. For example, an amount of 5 over
     * tickets 10 (3 left) and 12 (4 left) gives forms (10, 3) and (12, 2). If the amount exceeds
     * the total, the forms cover only what is available.
     */
    private fun transferPositionForms(deal: NetDeal, amount: Double): ArrayList<DataModel.TransferPositionForm> {
        val transferPositionForms = arrayListOf<DataModel.TransferPositionForm>()
        var sourcePositions = deal.sourcePositions
        if(sourcePositions.size > 1){ // order by ticketID ascending
            // Sorts the deal's own list in place, so the loop below, which indexes
            // deal.sourcePositions, walks the same sorted order.
            sourcePositions.sortBy { it.ticketID }
        }
        var remainingAmount = BigDecimal.valueOf(amount)
        var i = 0
        val receiverID = binding.etReceiver.text.toString().toLong()
        val password = binding.etPassword.text.toString()

        // Positions without a symbol are skipped, and the loop stops once the remaining amount
        // reaches zero or the list ends.
        while (remainingAmount.compareTo(0.toBigDecimal()) > 0 && i < deal.sourcePositions.size) {
            val position = deal.sourcePositions[i]
            i += 1
            val symbol: Symbol = position.symbol ?: continue
            // BigDecimal.valueOf goes through the double's decimal string, so for example 0.1
            // stays 0.1 and the subtraction does not pick up binary fractions.
            var amountToClose = if (remainingAmount.compareTo(BigDecimal.valueOf(position.remainingAmount.toDouble())) > 0) BigDecimal.valueOf(position.remainingAmount.toDouble()) else remainingAmount
            when(position.posType) {
                PosType.BUY.value -> symbol.bidShown
                PosType.SELL.value -> symbol.askShown
            }
            val transferPositionForm = DataModel.TransferPositionForm(
                receiverID,
                password,
                position.ticketID,
                amountToClose.toDouble(),
                "Transfer Position"
            )
            // A position with nothing left yields zero and adds no form.
            if(amountToClose.compareTo(0.toBigDecimal()) > 0) {
                transferPositionForms.add(transferPositionForm)
            }

            remainingAmount = remainingAmount.subtract(amountToClose)
        }
        return transferPositionForms
    }
    /**
     * A connection failure is replaced by the localized server message. A success message for a
     * physical user, read from prefs, becomes a toast and no dialog. Only an exact,
     * case-insensitive "second password is invalid" is localized.
     */
    internal fun showResponseAlert(msg: String){
        var strError = msg
        if(strError.contains("failed to connect to", ignoreCase = true)){
            strError = ATraderApp.appContext.getString(R.string.failed_connect_server)
        }
        if(strError.contains("done successfully", ignoreCase = true)){
            val isPhysical = ATraderApp.prefs.pull(Constants.IS_PHYSICAL, false)
            if(isPhysical) {
                Toast.makeText(ATraderApp.appContext, strError, Toast.LENGTH_LONG).show()
                return
            }
        }
        if(strError.equals("second password is invalid", ignoreCase = true)){
            strError = getString(R.string.second_password_invalid)
        }
        AlertDialog.Builder(activity)
            .setTitle(AppManager.instance.currentServerName)
            .setMessage(strError)
            .setPositiveButton(android.R.string.ok) { dialog, id ->
                dialog.cancel()
            }
            .show()
    }
    /**
     * Returns a leading space plus the chosen spinner name, or an empty string for base-currency
     * users. It relies on currencyNames having been filled by setBaseDropDownVisibility under the
     * same currency test.
     */
    private fun getBaseCurrencyStr():String{
        var strCurrency = ""
        val isBaseCurrency = AppManager.instance.loggedUserCurrencyId.equals("1", ignoreCase = true)
        if(!isBaseCurrency){
            strCurrency = " " + currencyNames[binding.spinnerBase.selectedIndex]
        }
        return strCurrency
    }
    /**
     * The permissions decide first, and only with both allowed does the selected tab count. For
     * example, if only money transfers are allowed this returns false whatever tab is selected.
     */
    private fun isPositionTab(): Boolean{
        val isTransferMoneyAllowed = AppManager.instance.canTransferMoney
        if(!isTransferMoneyAllowed){
            return true
        }
        val isTransferPositionAllowed = AppManager.instance.canTransferPosition
        if(!isTransferPositionAllowed){
            return false
        }
        if(binding.tabTransferOption.selectedTabPosition == 0){
            return false
        }else{
            return true
        }
    }
}
