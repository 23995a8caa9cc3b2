/*
 * Shows open positions and pending orders in one sticky-header list with a search filter, and
 * turns taps on them into trade actions. The view model's tradesList feeds a DealsAdapter, which
 * calls back into this fragment for row taps, bulk closes and bulk cancels. A row tap opens a
 * popup menu chosen by the trade's ticketID; a menu choice either starts DoTradeActivity with the
 * trade's details as extras or, after a yes/no dialog, sends a TradesRepository request. The two
 * selection lists are filled just before closeSelectedPositions or cancelSelectedOrders read them,
 * and each request shows the main activity's progress HUD and hides it in its callbacks.
 */
package com.lanredor.starbull.view.fragment

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.DealsItemType
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.databinding.DealsFragmentBinding
import com.lanredor.starbull.databinding.PopupOrdersBinding
import com.lanredor.starbull.databinding.PopupPositionsBinding
import com.lanredor.starbull.interfaces.DealsItemClickListener
import com.lanredor.starbull.interfaces.OrderHeaderClickListener
import com.lanredor.starbull.interfaces.PositionHeaderClickListener
import com.lanredor.starbull.view.DoTradeActivity
import com.lanredor.starbull.view.adapter.CustomPositionItemDecoration
import com.lanredor.starbull.view.adapter.DealsAdapter
import com.lanredor.starbull.view.viewmodel.DealsViewModel
import com.jay.widget.StickyHeadersLinearLayoutManager
import java.util.Locale

/**
 * Implements all three adapter listener interfaces itself, so one object handles row taps, the
 * position close button and the order cancel button.
 */
class DealsFragment : BaseFragment(), DealsItemClickListener, PositionHeaderClickListener,
    OrderHeaderClickListener {

    /**
     * Set in onCreateView; viewModel and mAdapter are set later in onActivityCreated, so none of
     * the three may be read before those calls.
     */
    private lateinit var binding: DealsFragmentBinding
    private lateinit var viewModel: DealsViewModel
    private lateinit var mAdapter: DealsAdapter

    /**
     * Positions that closeSelectedPositions turns into close requests; onCloseClickListener
     * replaces the whole list with the checked positions each time.
     */
    private val mSelectedPositions: MutableList<Trade> = mutableListOf()
    /**
     * Orders that cancelSelectedOrders cancels. It holds either every checked order, or exactly
     * one trade after the single-order cancel and go-market menu paths clear it.
     */
    private val mSelectedOrders: MutableList<Trade> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // The title is only set while attached to an activity; otherwise it is left as it was.
        activity?.let {
            title = it.getString(R.string.deals)
        }
        toolBar()?.text = activity?.getString(R.string.deals)


        // attachToParent is false because the fragment manager adds the returned root to the
        // container.
        binding = DealsFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Order matters: setUpViews creates mAdapter, and setUpObservers then feeds it. The view
        // model is scoped to this fragment, so it is kept across configuration changes.
        viewModel = ViewModelProvider(this).get(DealsViewModel::class.java)
        setUpViews()
        setUpObservers()
    }

    override fun onResume() {
        super.onResume()
        // Hides the soft keyboard for the search field on every resume, including on return from
        // DoTradeActivity.
        hideKeyboardFrom(ATraderApp.appContext, binding.searchDeals)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun setUpViews() {
        binding.rvDeals.apply {
            // The adapter gets the RecyclerView itself and this fragment for the row,
            // position-close and order-close callbacks.
            mAdapter = DealsAdapter(
                recyclerView = this,
                cellClickListener = this@DealsFragment,
                positionCloseClickListener = this@DealsFragment,
                orderCloseClickListener = this@DealsFragment
            )
            this.setHasFixedSize(true)
            // Keeps the adapter's header rows pinned at the top while the list scrolls.
            val manager = StickyHeadersLinearLayoutManager<DealsAdapter>(activity)
            this.layoutManager = manager
            this.adapter = mAdapter
            // With no item animator, rows change in place on each setDeals refresh instead of
            // animating.
            this.itemAnimator = null
            this.addItemDecoration(
                CustomPositionItemDecoration(
                    context,
                    LinearLayout.VERTICAL
                )
            );
        }

        binding.searchDeals.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // The query is stored on the adapter before filtering so it has the current text. A
            // null newText keeps the previous query but still runs filter(null). Returning false
            // leaves SearchView's default handling in place.
            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let {
                    mAdapter.query = it
                }
                mAdapter.filter.filter(newText)
                return false
            }
        })
    }

    fun setUpObservers() {
        // Bound to the view lifecycle, so updates stop when the view is destroyed and resume with
        // a new view.
        viewModel.tradesList.observe(viewLifecycleOwner, Observer {
            mAdapter.setDeals(it)
        })
    }

    /**
     * Only asks the view model to rebuild its list; the result reaches the adapter through the
     * tradesList observer set up in setUpObservers.
     */
    fun refreshDeals() {
        viewModel.setDealsList()
    }

    /**
     * A positive ticketID marks an open position. Zero or a negative value is treated as a pending
     * order, so a trade with ticketID 0 gets the order menu.
     */
    override fun onCellClickListener(trade: Trade) {
        if (trade.ticketID > 0) {
            showPositionMenu(trade)
        } else {
            showOrderMenu(trade)
        }
    }

    /**
     * Indexes the adapter's filtered list, not the full one, so position must be a row currently
     * shown; an index outside it throws.
     */
    fun isHeader(position: Int): Boolean {
        if (mAdapter.filteredTrades[position].itemType == DealsItemType.TYPE_POSITION_HEADER ||
            mAdapter.filteredTrades[position].itemType == DealsItemType.TYPE_ORDER_HEADER
        ) {
            return true
        }
        return false
    }

    /**
     * popup menu for position
     */
    private fun showPositionMenu(trade: Trade) {
        val dialogBinding = PopupPositionsBinding.inflate(layoutInflater)
        // The server setting hideSLTP removes the Manage row and its divider; otherwise both are
        // shown.
        if (ServersRepository.currentServer.hideSLTP) {
            dialogBinding.llManage.visibility = View.GONE

            dialogBinding.dividerThird.visibility = View.GONE
        } else {
            dialogBinding.llManage.visibility = View.VISIBLE

            dialogBinding.dividerThird.visibility = View.VISIBLE
        }
        // These rows are only ever hidden here, never re-shown, because each dialog inflates a
        // fresh layout.
        if (ServersRepository.currentServer.hideMarketTradingCloseTab) {
            dialogBinding.llClose.visibility = View.GONE
            dialogBinding.llCloseAll.visibility = View.GONE
            dialogBinding.llCloseHedge.visibility = View.GONE
        }
        // Physical accounts lose close-all and hedge close but keep the plain close row.
        if (AppManager.instance.currentUser().isPhysical) {
            dialogBinding.llCloseHedge.visibility = View.GONE
            dialogBinding.llCloseAll.visibility = View.GONE
        }
        val builder = activity?.let {
            AlertDialog.Builder(it).setView(dialogBinding.root)
        }
        // When the fragment is detached, builder is null, no dialog is shown and every dismiss
        // below does nothing. The transparent window lets the layout's rounded background show at
        // the corners.
        val alertDialog = builder?.show()
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setupPositionMenuColor(dialogBinding)

        // set up clicks
        dialogBinding.llClose.setOnClickListener {
            alertDialog?.dismiss()
            dealsAction(ActionType.CLOSE_POSITION.value, trade)
        }
        // Close-all asks for confirmation with the symbol name and then runs closeAllByHedge,
        // which works on every position in that symbol, not just this one.
        dialogBinding.llCloseAll.setOnClickListener {
            alertDialog?.dismiss()

            val message = String.format(
                getString(R.string.trade_alert_close_all_hedge),
                trade.symbol1.name
            )
            activity?.let {
                AlertDialog.Builder(it)
                    .setTitle(getString(R.string.btn_confirmation))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.btn_yes)){
                            dialog, _ ->
                        dialog.cancel()
                        closeAllByHedge(trade)
                    }.setNegativeButton(getString(R.string.btn_no)){
                            _, _ ->
                    }.show()
            }
        }
        // Each remaining row dismisses the menu and hands the trade to dealsAction with its own
        // action code.
        dialogBinding.llCloseHedge.setOnClickListener {
            alertDialog?.dismiss()

            dealsAction(ActionType.CLOSE_BY_HEDGE.value, trade)
        }
        dialogBinding.llManage.setOnClickListener {
            alertDialog?.dismiss()

            dealsAction(ActionType.MANAGE_POSITION.value, trade)
        }

    }

    /**
     * popup menu for order
     */
    private fun showOrderMenu(trade: Trade) {
        // Builds the order menu the same way as the position menu: fresh binding, shown only while
        // attached, transparent window.
        val dialogBinding = PopupOrdersBinding.inflate(layoutInflater)
        val builder = activity?.let {
            AlertDialog.Builder(it).setView(dialogBinding.root)
        }
        // Type 5 orders, the ones cancelSelectedOrders sends to cancelSltp, get no go-market row.
        // For them dividerSecond keeps whatever visibility the layout gives it.
        if (trade.orderType == 5) {
            dialogBinding.llGoMarket.visibility = View.GONE
        } else {
            dialogBinding.llGoMarket.visibility = View.VISIBLE
            dialogBinding.dividerSecond.visibility = View.VISIBLE
        }
        val alertDialog = builder?.show()
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setupOrderMenuColor(dialogBinding)

        // set up clicks
        dialogBinding.llCancel.setOnClickListener {
            alertDialog?.dismiss()

            // The text has five fields. For type 5 the last is the ticket of the position the
            // order belongs to; for other orders it is the order price. Example: validLotsLocation
            // 2 and orderAmount 1.5 give "1.50". Locale.US keeps a dot as the decimal separator.
            val orderType: String = trade.stringFromLimitType
            var message = ""
            if (trade.orderType == 5) {
                val format = getString(R.string.trade_order_cancel) + "%s, %s, %s, %s " + getString(
                    R.string.order_at_ticketID
                ) + " %s"
                message = String.format(
                    format, trade.orderId, trade.symbol1.name, orderType,
                    String.format(Locale.US, "%." + AppManager.instance.validLotsLocation + "f", trade.orderAmount),
                    trade.posTicketID
                )
            } else {
                val format = getString(R.string.trade_order_cancel) + "%s, %s, %s, %s " + getString(
                    R.string.trade_at
                ) + " %s"
                message = String.format(
                    format,
                    trade.orderId,
                    trade.symbol1.name,
                    orderType,
                    String.format(Locale.US, "%." + AppManager.instance.validLotsLocation + "f", trade.orderAmount),
                    String.format(Locale.US, "%." + trade.symbol1.decimalDigits + "f", trade.orderPrice)
                )
            }

            activity?.let {
                AlertDialog.Builder(it)
                    .setTitle(getString(R.string.btn_confirmation))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.btn_yes)){
                            dialog, _ ->
                        dialog.cancel()
                        // The selection is reduced to this one order so that orders checked
                        // earlier are not cancelled with it.
                        mSelectedOrders.clear()
                        mSelectedOrders.add(trade)
                        cancelSelectedOrders()
                    }.setNegativeButton(getString(R.string.btn_no)){
                            _, _ ->
                    }.show()
            }
        }
        dialogBinding.llModify.setOnClickListener {
            alertDialog?.dismiss()

            // An order linked to a position (posTicketID above 0) is edited as SL/TP; a
            // free-standing one has its entry edited.
            if (trade.posTicketID > 0) {
                dealsAction(ActionType.UPDATE_SLTP.value, trade)
            } else {
                dealsAction(ActionType.UPDATE_ENTRY.value, trade)
            }
        }
        dialogBinding.llGoMarket.setOnClickListener {
            alertDialog?.dismiss()

            // The order-type text, such as "Buy Limit", fills the second field of the message.
            val price = trade.stringFromLimitType
            val format = getString(R.string.trade_order_go_market) + " %s, %s, %s " + getString(
                R.string.trade_at
            ) + " %s"
            val message = String.format(
                format,
                trade.symbol1.name,
                price,
                String.format(Locale.US, "%." + AppManager.instance.validLotsLocation + "f", trade.orderAmount),
                String.format(Locale.US, "%." + trade.symbol1.decimalDigits + "f", trade.orderPrice)
            )
            activity?.let {
                AlertDialog.Builder(it)
                    .setTitle(getString(R.string.btn_confirmation))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.btn_yes)){
                        dialog, _ ->
                        dialog.cancel()
                        // The order stays in mSelectedOrders so that newPosition, once the market
                        // trade succeeds, can cancel it through cancelSelectedOrders.
                        mSelectedOrders.clear()
                        mSelectedOrders.add(trade)
                        newPosition(trade)
                    }.setNegativeButton(getString(R.string.btn_no)){
                        _, _ ->
                    }.show()
            }
        }

    }

    /**
     * Under Arabic the row arrows are replaced with left-pointing ones. Night mode is read from
     * prefs, defaulting to false, and switches the background and tints the icons white.
     */
    private fun setupPositionMenuColor(dialogBinding: PopupPositionsBinding) {
        if (AppManager.instance.currentLanguage().equals("ar", ignoreCase = true)) {
            dialogBinding.imgHedge.setImageResource(R.drawable.arrow_left)
            dialogBinding.imgManage.setImageResource(R.drawable.arrow_left)
            dialogBinding.imgClose.setImageResource(R.drawable.arrow_left)
            dialogBinding.imgCloseAll.setImageResource(R.drawable.arrow_left)
        }

        if (ATraderApp.prefs.pull<Boolean>(Constants.IS_Night_Mode, false) == true) {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg_night)
            dialogBinding.imgClose.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            dialogBinding.imgCloseAll.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            dialogBinding.imgHedge.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            dialogBinding.imgManage.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
        } else {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg)
        }
    }

    /**
     * Same styling rules as setupPositionMenuColor, applied to the three order-menu icons.
     */
    private fun setupOrderMenuColor(dialogBinding: PopupOrdersBinding) {
        if (AppManager.instance.currentLanguage().equals("ar", ignoreCase = true)) {
            dialogBinding.imgCancel.setImageResource(R.drawable.arrow_left)
            dialogBinding.imgModify.setImageResource(R.drawable.arrow_left)
            dialogBinding.imgGoMarket.setImageResource(R.drawable.arrow_left)
        }

        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false) == true) {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg_night)
            dialogBinding.imgCancel.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            dialogBinding.imgModify.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            dialogBinding.imgGoMarket.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
        } else {
            dialogBinding.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg)
        }
    }

    /**
     * Starts DoTradeActivity with request code 1. onActivityResult only calls super, so the result
     * is not used here. Any exception while building the intent is printed and nothing is started.
     */
    private fun dealsAction(actionType: Int, trade: Trade) {
        val intent = Intent(activity, DoTradeActivity::class.java)
        try {
            // A symbol id of 0 stops here with a toast, and no screen is opened.
            if (trade.symbol1.id == 0) {
                Toast.makeText(
                    activity, "You have no privilege on this script",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Action, SL and TP are always sent. The other extras depend on the branch below; an
            // order with an action other than the two update types gets only these three.
            intent.putExtra("ActionType", actionType)
            intent.putExtra("SL", trade.SL)
            intent.putExtra("TP", trade.TP)
            // Positions send the amount still open. Example: posAmount 2.0 with posClosedAmount
            // 0.5 sends 1.5.
            if (trade.ticketID > 0) {
                intent.putExtra("TicketId", trade.ticketID)
                intent.putExtra("SymbolId", trade.symbol1.id)
                intent.putExtra("SymbolName", trade.symbol1.name)
                intent.putExtra("BuySell", trade.posType)
                intent.putExtra("Amount", trade.posAmount - trade.posClosedAmount)
            } else if (actionType == ActionType.UPDATE_ENTRY.value || actionType == ActionType.UPDATE_SLTP.value) {
                // edit order
                val position: Trade? = TradesRepository.getPositionById(trade.posTicketID)
                intent.putExtra("OrderId", trade.orderId)
                // For a type 5 order the buy/sell side comes from the linked position, looked up
                // by posTicketID; a limit order uses its own orderType.
                if (trade.orderType == 5) { // sltp
                    intent.putExtra("IsManagedOrder", true)
                    intent.putExtra("BuySell", position!!.posType)
                } else { // limit
                    intent.putExtra("IsManagedOrder", false)
                    intent.putExtra("BuySell", trade.orderType)
                }
                intent.putExtra("OpenPrice", trade.orderPrice)
                intent.putExtra("Amount", trade.orderAmount)
                intent.putExtra("SymbolName", trade.symbol1.name)
                intent.putExtra("SymbolId", trade.symbol1.id)
            }
            startActivityForResult(intent, 1)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pairs every sell position with every buy position in the tapped position's symbol, greedily.
     * Each pair closes the smaller open amount and leaves the rest on the larger one. Example:
     * sell 3.0 against buys 1.0 and 2.5 gives forms of 1.0 and 2.0, leaving sell 0 and the second
     * buy at 0.5. The amounts are changed locally through setAmount before the request is sent,
     * and the repository receives all forms in one request.
     */
    fun closeAllByHedge(position: Trade) {
        val symbolId = position.symbol1.id
        val sellPositions = TradesRepository.mPositions
                .filter { it.posType == PosType.SELL.value && it.symbol1.id == position.symbol1.id }
        val buyPositions = TradesRepository.mPositions
                .filter { it.posType == PosType.BUY.value && it.symbol1.id == position.symbol1.id }

        // With only one side present there is nothing to pair, so an information dialog is shown
        // and no request is sent.
        if (sellPositions.isEmpty() || buyPositions.isEmpty()) {
            // no opposite positions to hedge against each other
            activity?.let {
                val message = "There are no hedged positions"
                val positiveButtonClick = { _: DialogInterface, _: Int ->
                }
                AlertDialog.Builder(it)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.btn_yes), positiveButtonClick)
                    .show()
            }
        } else {
            val arrCloseByHedge = ArrayList<DataModel.CloseByHedgeForm>()
            for (sellPosition in sellPositions) {
                for (buyPosition in buyPositions) {
                    // An exhausted sell ends its inner loop early. An exhausted buy, used up by an
                    // earlier sell, is skipped.
                    if (sellPosition.posOpenAmount == 0.0) {
                        break
                    }
                    if (buyPosition.posOpenAmount == 0.0) {
                        continue
                    }
                    var minAmount: Double
                    val minPosTicketId: Long = sellPosition.ticketID
                    val maxPosTicketId: Long = buyPosition.ticketID
                    if (sellPosition.posOpenAmount > buyPosition.posOpenAmount) {
                        minAmount = buyPosition.posOpenAmount
                        sellPosition.setAmount(sellPosition.posOpenAmount - buyPosition.posOpenAmount, true)
                        buyPosition.setAmount(0.0, true)
                    } else {
                        minAmount = sellPosition.posOpenAmount
                        buyPosition.setAmount(buyPosition.posOpenAmount - sellPosition.posOpenAmount, true)
                        sellPosition.setAmount(0.0, true)
                    }
                    // Each form carries the closed amount, a fixed comment text twice, the sell
                    // ticket and then the buy ticket.
                    val form = DataModel.CloseByHedgeForm(minAmount, "close all by hedge", "close all by hedge", minPosTicketId, maxPosTicketId)
                    arrCloseByHedge.add(form)
                }
            }
            ATraderApp.mainActivity.showProgressHUD()
            TradesRepository.closeByHedge(arrCloseByHedge, object : RequestCallBack {
                override fun onSuccess(message: String) {
                    ATraderApp.mainActivity.hideProgressHUD()
                    // A refusal gives back the amounts reduced above and shows the server's text.
                    if (message.isNotEmpty()) {
                        (sellPositions + buyPositions).forEach { it.setAmount(it.posAmount - it.posClosedAmount, true) }
                        ATraderApp.mainActivity.commonOkDialog(AppManager.instance.currentServerName, message, null)!!.show()
                    }
                }
                override fun onFailure(error: Throwable) {
                    ATraderApp.mainActivity.hideProgressHUD()
                    (sellPositions + buyPositions).forEach { it.setAmount(it.posAmount - it.posClosedAmount, true) }
                    AppManager.instance.showError(error, null)
                }
            })
        }
    }
    /**
     * Each position closes its whole remaining amount at the shown price of the opposite side:
     * buys at bid, sells at ask. A posType matching neither keeps price 0.0. All forms go in one
     * closeMarket request.
     */
    fun closeSelectedPositions() {
        val closeForms = mutableListOf<DataModel.CloseMarketForm>()
        mSelectedPositions.forEach { position ->
            val symbol = position.symbol1
            var price = 0.0
            when (position.posType) {
                PosType.BUY.value -> price = symbol.bidShown
                PosType.SELL.value -> price = symbol.askShown
            }
            closeForms.add(DataModel.CloseMarketForm(
                    position.posAmount - position.posClosedAmount,
                    price,
                    "",
                    symbol.serverTime,
                    position.ticketID)
            )
        }

        ATraderApp.mainActivity.showProgressHUD()
        // The close alert flag is true only when at most one position is being closed.
        AppManager.instance.showCloseAlert = mSelectedPositions.size <= 1
        TradesRepository.closeMarket(closeForms, object : RequestCallBack {
            override fun onSuccess(message: String) {
                ATraderApp.mainActivity.hideProgressHUD()
                // Dialogs are shown only for a non-empty message while the fragment is attached. A
                // message containing "No sell at loss" in any case gets the localized title and an
                // empty body.
                if (message.isNotEmpty() && activity != null) {
                    if (message.contains("No sell at loss", true)) {
                        ATraderApp.mainActivity.commonOkDialog(getString(R.string.no_sell_at_loss), "", null)!!.show()
                    } else {
                        ATraderApp.mainActivity.commonOkDialog(AppManager.instance.currentServerName, message, null)!!.show()
                    }
                }
            }
            override fun onFailure(error: Throwable) {
                ATraderApp.mainActivity.hideProgressHUD()
                AppManager.instance.showError(error, null)
            }
        })
    }

    /**
     * Splits the selection by order type: type 5 orders go to cancelSltp and all others to
     * cancelEntry. Each non-empty group is one request, and each callback hides the progress HUD.
     */
    fun cancelSelectedOrders() {
        val limitOrderIds = mSelectedOrders.filter { it.orderType != 5 }
                .map { it.orderId }
        val sltpOrderIds = mSelectedOrders.filter { it.orderType == 5 }
                .map { it.orderId }
        ATraderApp.mainActivity.showProgressHUD()
        if (limitOrderIds.isNotEmpty()) {
            TradesRepository.cancelEntry(
                    orderIds = ArrayList(limitOrderIds),
                    requestCallBack = object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            ATraderApp.mainActivity.hideProgressHUD()
                            if (message.isNotEmpty() && activity != null) {
                                ATraderApp.mainActivity.commonOkDialog(AppManager.instance.currentServerName, message, null)!!.show()
                            }
                        }

                        override fun onFailure(error: Throwable) {
                            ATraderApp.mainActivity.hideProgressHUD()
                            AppManager.instance.showError(error, null)
                        }
                    })
        }
        if (sltpOrderIds.isNotEmpty()) {
            TradesRepository.cancelSltp(
                    orderIds = ArrayList(sltpOrderIds),
                    requestCallBack = object : RequestCallBack {
                        override fun onSuccess(message: String) {
                            ATraderApp.mainActivity.hideProgressHUD()
                            if (message.isNotEmpty() && activity != null) {
                                ATraderApp.mainActivity.commonOkDialog(AppManager.instance.currentServerName, message, null)!!.show()
                            }
                        }

                        override fun onFailure(error: Throwable) {
                            ATraderApp.mainActivity.hideProgressHUD()
                            AppManager.instance.showError(error, null)
                        }
                    })
        }
    }

    /**
     * Turns a pending order into a market trade on the same symbol. The order-type text sets the
     * side, and a buy takes the shown ask while a sell takes the shown bid. The order's amount
     * goes in the slip argument, serverTime in lp, and the logged-in user id converted to Int.
     */
    fun newPosition(order: Trade) {
        val symbol = order.symbol1
        val orderType = order.stringFromLimitType
        var type = PosType.BUY.value
        var price = 0.0
        // Matching ignores case, so "sell stop" gives SELL. Any other text keeps the BUY default.
        when {
            orderType.equals("Buy Limit", true) -> type = PosType.BUY.value
            orderType.equals("Buy Stop", true) -> type = PosType.BUY.value
            orderType.equals("Sell Limit", true) -> type = PosType.SELL.value
            orderType.equals("Sell Stop", true) -> type = PosType.SELL.value
        }
        if (type == PosType.BUY.value) {
            price = symbol.askShown
        } else if (type == PosType.SELL.value) {
            price = symbol.bidShown
        }

        ATraderApp.mainActivity.showProgressHUD()
        TradesRepository.newMarket(
                price = price,
                lp = symbol.serverTime,
                sl = "",
                slip = order.orderAmount,
                comment = "N/A",
                symbolId = symbol.id,
                type = type,
                userID = AppManager.instance.loggedInUserId.toInt(),
                requestCallBack = object : RequestCallBack {
                    override fun onSuccess(message: String) {
                        ATraderApp.mainActivity.hideProgressHUD()
                        if (message.isNotEmpty() && activity != null) {
                            ATraderApp.mainActivity.commonOkDialog(AppManager.instance.currentServerName, message, null)!!.show()
                        }
                        // The pending order is cancelled only after the market trade succeeds. On
                        // failure or a refusal it stays open.
                        if (message.isEmpty()) cancelSelectedOrders()
                    }

                    override fun onFailure(error: Throwable) {
                        ATraderApp.mainActivity.hideProgressHUD()
                        AppManager.instance.showError(error, null)
                    }
                })

    }

    /**
     * The argument is ignored. The selection is every checked position in
     * TradesRepository.mPositions, including checked rows hidden by the search filter. With
     * nothing checked, no dialog is shown.
     */
    override fun onCloseClickListener(filteredPositions: List<Trade>) {
        mSelectedPositions.clear()
        mSelectedPositions.addAll(TradesRepository.mPositions.filter { it.isChecked })
        if (mSelectedPositions.isEmpty()) {
            return
        }
        val message = getString(R.string.close_positions_confirm)
        activity?.let {
            android.app.AlertDialog.Builder(it)
                .setTitle(getString(R.string.btn_confirmation))
                .setMessage(message)
                .setPositiveButton(getString(R.string.btn_yes)){
                        dialog, _ ->
                    dialog.cancel()
                    closeSelectedPositions()
                }.setNegativeButton(getString(R.string.btn_no)){
                        _, _ ->
                }.show()
        }

    }

    /**
     * Collects checked entry orders first, then checked SL/TP orders; cancelSelectedOrders splits
     * them again by type.
     */
    override fun onOrderCloseClickListener(filteredPositions: List<Trade>) {
        mSelectedOrders.clear()
        mSelectedOrders.addAll(TradesRepository.mEntryOrders.filter { it.isChecked })
        mSelectedOrders.addAll(TradesRepository.mSltpOrders.filter { it.isChecked })
        if (mSelectedOrders.isEmpty()) {
            return
        }
        val message = getString(R.string.cancel_orders_confirm)
        activity?.let {
            android.app.AlertDialog.Builder(it)
                .setTitle(getString(R.string.btn_confirmation))
                .setMessage(message)
                .setPositiveButton(getString(R.string.btn_yes)){
                        dialog, _ ->
                    dialog.cancel()
                    cancelSelectedOrders()
                }.setNegativeButton(getString(R.string.btn_no)){
                        _, _ ->
                }.show()
        }
    }


    /**
     * Callback for the RecyclerView extension below; it receives the adapter position and the
     * tapped row view.
     */
    interface OnItemClickListener {
        fun onItemClicked(position: Int, view: View)
    }

    /**
     * Sets a click listener on each child as it is attached and clears it on detach, so a recycled
     * view never keeps a stale listener. adapterPosition can be RecyclerView.NO_POSITION (-1)
     * while the layout is changing.
     */
    fun RecyclerView.addOnItemClickListener(onClickListener: OnItemClickListener) {
        this.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
                view.setOnClickListener(null)
            }

            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener {
                    val holder = getChildViewHolder(view)
                    onClickListener.onItemClicked(holder.adapterPosition, view)
                }
            }
        })
    }


    companion object {
        /**
         * Creates the fragment with no arguments; all state comes from the view model and the
         * repositories.
         */
        fun newInstance() = DealsFragment()
    }
}
