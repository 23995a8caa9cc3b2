/*
 * Shows a searchable list of net deals supplied by a view model and lets the user close them at
 * market. The observer set in setUpObservers replaces the adapter's contents, search text sets the
 * adapter's query and runs its filter, and taps read from the adapter's filtered list. When the
 * current server allows it, a tap opens an amount popup. A valid amount then passes through a
 * confirm dialog, is split across the deal's source positions by closeMarketForms, and is sent
 * through TradesRepository.closeMarket, with showResponseAlert reporting the result.
 * closePositions is a second path that closes every source position's full unclosed amount through
 * a direct Retrofit call.
 */
package com.lanredor.starbull.view.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.NetDeal
import com.lanredor.starbull.data.model.response.CloseMarketResponse
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.databinding.NetDealsFragmentBinding
import com.lanredor.starbull.databinding.PopupNetdealCloseBinding
import com.lanredor.starbull.interfaces.RecyclerViewTouchListener
import com.lanredor.starbull.view.adapter.NetDealsAdapter
import com.lanredor.starbull.view.viewmodel.NetDealsViewModel
import java.math.BigDecimal
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NetDealsFragment : BaseFragment() {
    /**
     * Assigned in onCreateView and read by every later lifecycle method, so nothing may touch it
     * before the view is inflated.
     */
    private lateinit var binding: NetDealsFragmentBinding
    private lateinit var viewModel: NetDealsViewModel

    /**
     * Created in setUpViews; the observer in setUpObservers calls setDeals on it, so setUpViews
     * must run first.
     */
    private lateinit var mAdapter: NetDealsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The title is set only while the fragment is attached to an activity.
        activity?.let { title = it.getString(R.string.net_deals) }
        toolBar()?.text = activity?.getString(R.string.net_deals)

        binding = NetDealsFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this fragment, so it keeps its list across view recreation
        // while the fragment lives.
        viewModel = ViewModelProvider(this).get(NetDealsViewModel::class.java)

        // This order is required: reversing it lets the observer reach the lateinit mAdapter
        // before it exists, which throws UninitializedPropertyAccessException.
        setUpViews()
        setUpObservers()
    }

    override fun onResume() {
        super.onResume()
        hideKeyboardFrom(ATraderApp.appContext, binding.searchNetDeals)
    }

    fun setUpViews() {
        // The adapter starts empty; rows arrive only through the observer's setDeals call.
        val netDeals = arrayListOf<NetDeal>()
        mAdapter = NetDealsAdapter(netDeals, binding.rvNetDeals)

        binding.rvNetDeals.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            itemAnimator = null
        }

        binding.searchNetDeals.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit handling to SearchView's default behaviour;
                // filtering happens only on text change.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // A null text leaves the previous query in place, but the filter still runs with
                // the null value.
                newText?.let {
                    mAdapter.query = it
                }
                mAdapter.filter.filter(newText)
                return false
            }
        })

        binding.rvNetDeals.addOnItemTouchListener(
            RecyclerViewTouchListener(
                ATraderApp.appContext,
                binding.rvNetDeals,
                object : RecyclerViewTouchListener.ClickListener {
                    override fun onClick(view: View, position: Int, e: MotionEvent) {
                        if (!ServersRepository.currentServer.showNetDealsCloseItems) return
                        // Positions index the filtered list, not the full list, so they are
                        // checked against its size; an out-of-range value such as -1 is ignored.
                        if (position < 0 || position >= mAdapter.filteredList.size) return

                        val netDeal =
                            mAdapter.filteredList.get(position)
                        showClosePopup(netDeal)
                    }

                    override fun onLongClick(view: View?, position: Int) {
                        Log.e("Long Click", position.toString())
                        mAdapter.onLongClickItem(binding.rvNetDeals, position)
                    }
                })
        )
    }

    fun setUpObservers() {
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and resume with
        // a fresh view.
        viewModel.getNetDealList().observe(viewLifecycleOwner, Observer { list ->
            mAdapter.setDeals(list)
        })
    }

    fun closePositions(netDeal: NetDeal) {
        val requestBody: ArrayList<DataModel.CloseAllForm> = arrayListOf()
        // Each source position is closed for its unclosed remainder; for example, posAmount 5 with
        // posClosedAmount 2 sends 3.
        for (position in netDeal.sourcePositions) {
            requestBody.add(
                DataModel.CloseAllForm(
                    (position.posAmount - position.posClosedAmount),
                    "",
                    position.ticketID
                )
            )
        }

        val call = RetrofitClient.apiInterface.closeMarket(
            DataModel.CloseAllRequest(requestBody)
        )

        ATraderApp.mainActivity.showProgressHUD()
        // The close-alert flag is set before the request is sent, on both this path and the
        // partial-close path.
        AppManager.getInstance().setShowCloseAlert(true)

        call.enqueue(object : Callback<CloseMarketResponse> {
            override fun onResponse(
                call: Call<CloseMarketResponse>,
                response: Response<CloseMarketResponse>
            ) {
                // Only 200 and 201 count as success; any other code shows the error body, hides
                // the HUD and stops.
                if (!(response.code() == 200 || response.code() == 201)) {
                    AppManager.getInstance().showError(response.errorBody()?.string(), null)
                    ATraderApp.mainActivity.hideProgressHUD()
                    return
                }

                ATraderApp.mainActivity.hideProgressHUD()
                val data = response.body()?.data
                var strMessage = ""
                data?.let {
                    strMessage = TradesRepository.parseResponse(it)
                }
                // No dialog appears when the parsed message is empty or the fragment is detached;
                // the detached check matters because getString below needs an attached fragment.
                if (strMessage.length <= 0 || activity == null) return
                // The match ignores case, and a match replaces the server text with the localized
                // string.
                if (strMessage.contains("No sell at loss", true)) {
                    ATraderApp.mainActivity.commonOkDialog(
                        getString(R.string.no_sell_at_loss),
                        "",
                        null
                    )!!.show()
                } else ATraderApp.mainActivity.commonOkDialog(
                    AppManager.getInstance().currentServerName,
                    strMessage,
                    null
                )!!.show()
            }

            override fun onFailure(call: Call<CloseMarketResponse>, t: Throwable) {
                ATraderApp.mainActivity.hideProgressHUD()
                AppManager.getInstance().showError(t, null)
            }
        })
    }

    private fun closeConfirmAlert(netDeal: NetDeal) {
        val closeAllText = getString(R.string.nettrade_alert_content1)
        // The message reads in fixed order: the source position count and the deal type, then the
        // symbol, then the formatted lot amount, each in parentheses.
        val positionCount = netDeal.sourcePositions.size
        val dealType = netDeal.type.toString()
        val ofSymbolText = getString(R.string.nettrade_alert_content2)
        val symbol = netDeal.symbolName.toString()
        val amountText = getString(R.string.nettrade_alert_content3)
        // validLotsLocation sets the decimal places; for example, 2 builds "%.2f" and formats 1.5
        // as "1.50". Locale.US keeps the dot as the decimal separator.
        val lot = String.format(
            Locale.US,
            "%." + AppManager.getInstance().validLotsLocation + "f",
            netDeal.amount
        )
        val cancel = getString(R.string.nettrade_order_cancel)
        val confirmation =
            "$closeAllText ($positionCount $dealType) $ofSymbolText ($symbol) $amountText ($lot). $cancel"
        activity?.let {
            AlertDialog.Builder(it)
                .setTitle(getString(R.string.nettrade_alert_title))
                .setMessage(confirmation)
                .setPositiveButton(getString(R.string.btn_yes)) { dialog, _ ->
                    dialog.cancel()
                    closePositions(netDeal)

                }
                .setNegativeButton(getString(R.string.btn_no)) { _, _ ->
                }
                .show()
        }
    }

    /**
     * Partial-close variant: closes only the amount entered in the popup, split across positions
     * instead of each position's full remainder.
     */
    private fun closeConfirmAlert(netDeal: NetDeal, amount: Double){
        // The localized template receives type, symbol and formatted amount in that order, so its
        // placeholders must match that order.
        val confirmation = String.format(getString(R.string.net_deal_close_alert), netDeal.type, netDeal.symbolName, String.format(Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f", amount))

        activity?.let {
            AlertDialog.Builder(it)
                    .setTitle(getString(R.string.nettrade_alert_title))
                    .setMessage(confirmation)
                    .setPositiveButton(getString(R.string.btn_yes)
                    ) { dialog, _ ->
                        dialog.cancel()

                        ATraderApp.mainActivity.showProgressHUD()
                        AppManager.getInstance().setShowCloseAlert(true)

                        // The forms are built when Yes is pressed, so they carry the bid/ask
                        // prices current at that moment.
                        TradesRepository.closeMarket(
                                closeMarketForms(netDeal, amount),
                                object : RequestCallBack {
                                    override fun onSuccess(message: String) {
                                        ATraderApp.mainActivity.hideProgressHUD()
                                        // An empty success message produces no alert; only the HUD
                                        // is hidden.
                                        if (message.isNotEmpty()) {
                                            showResponseAlert(message)
                                        }
                                    }

                                    override fun onFailure(t: Throwable) {
                                        ATraderApp.mainActivity.hideProgressHUD()
                                        AppManager.getInstance().showError(t, null)
                                    }
                                })
                    }
                    .setNegativeButton(getString(R.string.btn_no)) { _, _ ->
                    }
                    .show()
        }
    }

    private fun showClosePopup(netDeal: NetDeal){
        val popupBinding = PopupNetdealCloseBinding.inflate(layoutInflater)
        // alert is null when the fragment is detached; the dismiss call below is then skipped.
        val alert = activity?.let { AlertDialog.Builder(it).setView(popupBinding.root).show() }

        // The same rounded string is shown as the maximum, prefilled into the field and quoted in
        // the over-limit error.
        val roundedAmount = String.format(Locale.US, "%." + AppManager.getInstance().validLotsLocation + "f", netDeal.amount)
        popupBinding.tvMaxAmount.text = String.format(ATraderApp.appContext.getString(R.string.close_amount_tip), roundedAmount)
        popupBinding.etAmount.setText(roundedAmount)
        popupBinding.bClose.setOnClickListener {
            hideKeyboardFrom(ATraderApp.appContext, popupBinding.etAmount)
            // Empty or non-numeric input shows a warning and returns early, leaving the popup open
            // so the user can correct it.
            if(popupBinding.etAmount.text.toString().toDoubleOrNull() == null){
                AlertDialog.Builder(ATraderApp.mainActivity)
                        .setTitle(AppManager.getInstance().currentServerName)
                        .setMessage(ATraderApp.appContext.getString(R.string.net_deal_empty_amount))
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.cancel()
                        }
                        .show()
                return@setOnClickListener
            }
            // The popup is dismissed before the limit check, so an over-limit amount ends with
            // only the error dialog showing.
            alert?.let { it.dismiss() }
            val amount = popupBinding.etAmount.text.toString().toDouble()
            // Compared against the unrounded net amount; for example, with a net amount of 2.5,
            // entering 3 shows the error and sends nothing.
            if(amount > netDeal.amount.toDouble()){
                AlertDialog.Builder(ATraderApp.mainActivity)
                        .setTitle(AppManager.getInstance().currentServerName)
                        .setMessage(String.format(ATraderApp.appContext.getString(R.string.close_amount_error), roundedAmount))
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.cancel()
                        }
                        .show()
                return@setOnClickListener
            }
            closeConfirmAlert(netDeal, amount)
        }
    }

    // Splits the requested amount over the source positions, lowest ticket first.
    private fun closeMarketForms(netDeal: NetDeal, amount: Double): ArrayList<DataModel.CloseMarketForm> {
        val closeMarketForms: ArrayList<DataModel.CloseMarketForm> = arrayListOf()
        // BigDecimal keeps the repeated subtractions exact; a double subtraction such as 0.3 - 0.1
        // would leave a binary rounding remainder.
        var availableAmount = BigDecimal.valueOf(amount)
        // The sort happens in place, so it reorders the deal's own list, which other holders of
        // that list will also see.
        if(netDeal.sourcePositions.size > 1) netDeal.sourcePositions.sortBy { it.ticketID }
        for (trade in netDeal.sourcePositions) {
            // Once the whole amount is allocated, later positions get no form.
            if (availableAmount.compareTo(BigDecimal.ZERO) <= 0) break
            // A position without a symbol is skipped, and its share carries over to the next
            // position.
            val instrument = trade.symbol ?: continue
            val min: BigDecimal
            // min is the smaller of what is left to close and the position's remainder. For
            // example, 1.5 over remainders of 1.0 then 2.0 yields forms of 1.0 and 0.5.
            min = if (availableAmount.compareTo(BigDecimal.valueOf(trade.getRemainingAmount().toDouble())) > 0)
                BigDecimal.valueOf(trade.getRemainingAmount().toDouble())
            else availableAmount

            var price = 0.0
            // Buy positions close at the bid and sell positions at the ask; any other posType
            // value leaves the price at 0.0.
            when(trade.posType){
                PosType.BUY.value -> price = instrument.bidShown
                PosType.SELL.value -> price = instrument.askShown
            }

            val closeMarketForm = DataModel.CloseMarketForm(
                    min.toDouble(), price,
                "Net Deal Close", instrument.serverTime, trade.ticketID
            )
            closeMarketForms.add(closeMarketForm)
            availableAmount = availableAmount.subtract(min)
        }
        return closeMarketForms
    }

    fun showResponseAlert(msg: String) {
        var message = msg
        // A connection-failure message is replaced by the localized text before the next check
        // runs on it.
        if (msg.contains("failed to connect to", true)) {
            message = ATraderApp.appContext.getString(R.string.failed_connect_server)
        }

        // This branch uses the same case-insensitive match as closePositions, so both close paths
        // show the localized no-sell-at-loss dialog.
        if (message.contains("No sell at loss", true)) {
            ATraderApp.mainActivity.commonOkDialog(
                ATraderApp.appContext.getString(R.string.no_sell_at_loss),
                "",
                null
            )!!.show()
        }
        else {
            // This uses the framework AlertDialog rather than the appcompat one used elsewhere in
            // this class, and its title is the current server name.
            android.app.AlertDialog.Builder(ATraderApp.mainActivity)
                    .setTitle(AppManager.getInstance().currentServerName)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.cancel()
                    }
                    .show()
        }
    }

    companion object {
        /**
         * Factory with no arguments; the fragment reads everything it needs from the view model
         * and shared singletons.
         */
        fun newInstance() = NetDealsFragment()
    }
}
