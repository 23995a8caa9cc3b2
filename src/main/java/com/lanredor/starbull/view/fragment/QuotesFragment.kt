/*
 * Shows the user's list of quoted symbols, switching between an advanced and a simple list layout
 * and an optional one-click trading mode, both read from and saved to preferences. Prices reach
 * the screen two ways: the view model is registered as a JedisClient observer while the fragment
 * is resumed, and setSymbolData writes quote messages straight into the shared symbols before
 * republishing the view model's list. That list is observed and handed to whichever adapter is
 * active. Edit mode, driven from the host's menu, locks clicks and allows checking and reordering
 * symbols, with the new order saved through SymbolsRepository. Tapping a symbol opens a popup with
 * trade, watchlist, details, alert, chart and store actions.
 */
package com.lanredor.starbull.view.fragment

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.global.AlertActionType
import com.lanredor.starbull.data.global.ChangeStatus
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.ChartDataRepository
import com.lanredor.starbull.data.repository.GenericPolicyRepository
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.SoukItemRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.PopupQuotesBinding
import com.lanredor.starbull.databinding.QuotesFragmentBinding
import com.lanredor.starbull.interfaces.OneClickListener
import com.lanredor.starbull.interfaces.QuotesItemClickListener
import com.lanredor.starbull.interfaces.RecyclerViewTouchListener
import com.lanredor.starbull.utils.NotificationService
import com.lanredor.starbull.view.AddAlertActivity
import com.lanredor.starbull.view.DetailsActivity
import com.lanredor.starbull.view.DoTradeActivity
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.adapter.QuotesAdapter
import com.lanredor.starbull.view.adapter.QuotesSimpleAdapter
import com.lanredor.starbull.view.viewmodel.QuotesViewModel
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemSwipeListener

import java.util.Observer
import org.json.JSONObject

/**
 * Acts as the click and one-click listener for both adapters, so every row action comes back here.
 */
class QuotesFragment : BaseFragment(), QuotesItemClickListener, OneClickListener {

    /**
     * Tracks the favourites filter and is pushed into the view model by setFavList.
     */
    var isFavList = false

    /**
     * Evaluated once, when the fragment is constructed: physical users default to the simple view
     * and all others to the advanced view, unless a saved preference already exists.
     */
    private var bIsAdvancedView = if (AppManager.instance.currentUser().isPhysical) {
        ATraderApp.prefs.pull(Constants.IS_ADVANCED, false)
    } else {
        ATraderApp.prefs.pull(Constants.IS_ADVANCED, true)
    }

    private var bIsOneClickTrade = ATraderApp.prefs.pull(Constants.IS_ONE_CLICK, false)

    private lateinit var binding: QuotesFragmentBinding
    lateinit var viewModel: QuotesViewModel

    private lateinit var mAdapter: QuotesAdapter
    private lateinit var mSimpleAdapter: QuotesSimpleAdapter

    /**
     * While true, row taps are ignored and setSymbolData does not republish the list, so checkbox
     * state is not overwritten mid-edit.
     */
    private var mEditing = false

    private lateinit var menuAdd: MenuItem
    private lateinit var menuEdit: MenuItem
    private lateinit var menuUncheckAll: MenuItem
    private lateinit var menuCheckAll: MenuItem
    private lateinit var menuDone: MenuItem
    private lateinit var menuFavor: MenuItem

    companion object {
        fun newInstance(): QuotesFragment {
            return QuotesFragment()
        }
    }

    /**
     * Sets both the fragment title and the toolbar text before inflating, and keeps the binding
     * for every later method.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.let {
            title = it.getString(R.string.quotes)
        }
        val tv = toolBar()
        tv?.text = this.getString(R.string.quotes)
        binding = QuotesFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The view model must exist before setUpViews and setUpObservers run, because both, and the
     * lifecycle callbacks after them, use it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(QuotesViewModel::class.java)
        // The quote client is started only when at least one user is loaded and it is not already
        // running.
        if (UserRepository.mUserList.value!!.isNotEmpty()) {
            if (!AppManager.instance.isJedisRunning()) {
                JedisClient.run()
            }
        }

        setUpViews()
        setUpObservers()
    }

    /**
     * Reloads the symbol list each time the fragment becomes visible, which feeds the observer set
     * up in onActivityCreated.
     */
    override fun onStart() {
        super.onStart()
        viewModel.initSymbolsList()
    }

    /**
     * The accounts observer and the view model's quote subscription exist only between onResume
     * and onPause, so no updates reach a paused screen.
     */
    override fun onResume() {
        super.onResume()
        NotificationService.instance.addObserver(
            Constants.GET_ACCOUNTS_NOTIFICATION,
            getAccountsObserver
        )
        hideKeyboardFrom(ATraderApp.appContext, binding.searchSymbol)
        if (this::viewModel.isInitialized) {
            JedisClient.addObserver(viewModel)
        }
    }

    override fun onPause() {
        super.onPause()
        NotificationService.instance.removeObserver(
            Constants.GET_ACCOUNTS_NOTIFICATION,
            getAccountsObserver
        )
        if (this::viewModel.isInitialized) {
            JedisClient.deleteObserver(viewModel)
        }
    }

    /**
     * Re-applies the saved switch and one-click states, then rebuilds the adapters so the header
     * matching the new orientation is shown.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        binding.swAdvanced.isChecked = bIsAdvancedView
        binding.swOneClick.isChecked = bIsOneClickTrade
        mAdapter.isOneClick = bIsOneClickTrade
        mSimpleAdapter.isOneClick = bIsOneClickTrade
        refreshView()
    }

    /**
     * Both adapters are created here, but only one is attached to the list; the other keeps the
     * same one-click and query state, so a switch needs no further setup.
     */
    fun setUpViews() {
        mAdapter = QuotesAdapter(cellClickListener = this, oneClickListener = this)
        mSimpleAdapter = QuotesSimpleAdapter(quotesFragment = this, cellClickListener = this, oneClickListener = this)
        binding.rvSymbols.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = if (bIsAdvancedView) {
                mAdapter
            } else {
                mSimpleAdapter
            }
            // Without an item animator, frequent price updates redraw rows in place instead of
            // animating each change.
            itemAnimator = null
        }

        mAdapter.isOneClick = bIsOneClickTrade
        mSimpleAdapter.isOneClick = bIsOneClickTrade
        binding.rvSymbols.setDragListener(onItemDragListener)
        binding.rvSymbols.orientation =
            DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING
        // Swiping is turned off in both directions, leaving only vertical dragging for reordering.
        binding.rvSymbols.disableSwipeDirection(DragDropSwipeRecyclerView.ListOrientation.DirectionFlag.RIGHT)
        binding.rvSymbols.disableSwipeDirection(DragDropSwipeRecyclerView.ListOrientation.DirectionFlag.LEFT)

        binding.progressBar.visibility = View.GONE
        binding.rvSymbols.orientation =
            DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING
        binding.swAdvanced.isChecked = bIsAdvancedView
        binding.swOneClick.isChecked = bIsOneClickTrade

        // The new choice is saved at once; an open edit session is closed first through
        // setEditing, which toggles it off.
        binding.swAdvanced.setOnCheckedChangeListener { _, isChecked ->
            bIsAdvancedView = isChecked
            ATraderApp.prefs.push(Constants.IS_ADVANCED, bIsAdvancedView)
            if (mEditing) {
                setEditing()
            }

            refreshView()
        }

        binding.swOneClick.setOnCheckedChangeListener { _, isChecked ->
            bIsOneClickTrade = isChecked
            ATraderApp.prefs.push(Constants.IS_ONE_CLICK, bIsOneClickTrade)
            if (mEditing) {
                setEditing()
            }
            refreshView()
        }

        // Both adapters remember the query, but only the visible one is filtered; returning false
        // leaves the default search handling in place.
        binding.searchSymbol.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {

                newText?.let {
                    mAdapter.query = it
                    mSimpleAdapter.query = it
                }
                if (bIsAdvancedView) {
                    mAdapter.filter.filter(newText)
                } else {
                    mSimpleAdapter.filter.filter(newText)
                }

                return false
            }
        })

        // Taps are forwarded with their motion event to the active adapter, which works out which
        // part of the row was hit; in edit mode they are dropped.
        binding.rvSymbols.addOnItemTouchListener(
            RecyclerViewTouchListener(
                ATraderApp.appContext, binding.rvSymbols,
                object : RecyclerViewTouchListener.ClickListener {
                    override fun onClick(view: View, position: Int, event: MotionEvent) {
                        if (mEditing) {
                            return
                        }

                        if (bIsAdvancedView) {
                            mAdapter.onClickItem(binding.rvSymbols, position, event)
                        } else {
                            mSimpleAdapter.onClickItem(binding.rvSymbols, position, event)
                        }
                    }

                    override fun onLongClick(view: View?, position: Int) {
                    }
                })
        )

        // Divider style follows the night mode preference read once at setup.
        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
            binding.rvSymbols.setDividerDrawableId(R.drawable.list_divider_night)
        } else {
            binding.rvSymbols.setDividerDrawableId(R.drawable.list_divider)
        }

        setPhysicalLabel()
    }

    /**
     * Rebuilds the list presentation after a setting or orientation change: picks the header,
     * relabels bid and ask where needed, creates fresh adapters and re-binds the observer.
     */
    fun refreshView() {
        val isLandscapeAllowed = ATraderApp.prefs.pull(Constants.IS_LANDSCAPE_ALLOWED, true)
        // The landscape header is used only when landscape is allowed, the device is in landscape
        // and the simple view is active; every other combination uses the portrait header.
        if (isLandscapeAllowed
            && this@QuotesFragment.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            && !bIsAdvancedView
        ) {
            binding.headerPortrait.visibility = View.GONE
            binding.headerLandscape.visibility = View.VISIBLE
        } else {
            binding.headerPortrait.visibility = View.VISIBLE
            binding.headerLandscape.visibility = View.GONE
        }

        // Headers are relabelled to sell and buy here and for physical users, but are never set
        // back in this method when neither holds.
        if (ServersRepository.currentServer.commissionAsPremium) {
            binding.headerBid.text = ATraderApp.appContext.getString(R.string.sell)
            binding.headerAsk.text = ATraderApp.appContext.getString(R.string.buy)
            binding.lheaderBid.text = ATraderApp.appContext.getString(R.string.sell)
            binding.lheaderAsk.text = ATraderApp.appContext.getString(R.string.buy)
        }

        setPhysicalLabel()
        // The new adapters replace the old ones in the fields, so listeners and the observer refer
        // to these instances from now on.
        mAdapter = QuotesAdapter(cellClickListener = this, oneClickListener = this)
        mSimpleAdapter = QuotesSimpleAdapter(quotesFragment = this, cellClickListener = this, oneClickListener = this)
        mAdapter.isOneClick = bIsOneClickTrade
        mSimpleAdapter.isOneClick = bIsOneClickTrade
        binding.rvSymbols.apply {
            adapter = if (bIsAdvancedView) {
                mAdapter
            } else {
                mSimpleAdapter
            }
        }

        // Removing the old observers first keeps exactly one observer feeding the adapters after
        // setUpObservers re-registers.
        viewModel.symbolsList.removeObservers(this.viewLifecycleOwner)
        setUpObservers()
    }

    /**
     * Also called from the accounts notification, since the current user can change after the view
     * is built.
     */
    private fun setPhysicalLabel() {
        if (AppManager.instance.currentUser().isPhysical) {
            binding.headerBid.text = ATraderApp.appContext.getString(R.string.sell)
            binding.headerAsk.text = ATraderApp.appContext.getString(R.string.buy)
            binding.lheaderBid.text = ATraderApp.appContext.getString(R.string.sell)
            binding.lheaderAsk.text = ATraderApp.appContext.getString(R.string.buy)
        }

    }

    /**
     * Safe to call before onActivityCreated: it does nothing until the view model is created.
     */
    fun refreshSymbols() {
        if (this::viewModel.isInitialized) {
            viewModel.initSymbolsList()
        }
    }

    /**
     * After a login the list is rebuilt in the saved order.
     */
    fun sortFirstTime() {
        // Only delegates to refreshSymbols; any saved ordering comes from the view model's
        // initSymbolsList.
        refreshSymbols()
    }

    /**
     * Applies a quote message from the Redis "messageQueue" channel:
     * {"ERROR_MESSAGE":"Successful Communication","quotes":[{"id":532,"bid":61.25,"ask":61.75,
     * "high":62.1,"low":60.9,"time":"2024-05-01 12:00:00"}]}. high, low and time are optional and
     * unknown ids are skipped. Runs on the subscriber thread: the symbols are updated at once, so
     * other screens notified by the same message read the new prices, and only the list refresh is
     * posted to the main thread.
     */
    fun setSymbolData(jsonObject: JSONObject) {
        // A message without a quotes array is ignored entirely, and malformed entries or ids not
        // found in SymbolsRepository are skipped one by one.
        val quotes = jsonObject.optJSONArray("quotes") ?: return
        for (i in 0 until quotes.length()) {
            val quote = quotes.optJSONObject(i) ?: continue
            val symbol = SymbolsRepository.getSymbolById(quote.optInt("id", -1)) ?: continue
            // Missing bid or ask fall back to the current value, so an absent field yields
            // NO_CHANGE rather than a jump to zero.
            val bid = quote.optDouble("bid", symbol.bid)
            val ask = quote.optDouble("ask", symbol.ask)
            // Statuses are computed before the new prices are stored; for example an old bid of
            // 61.25 and a new one of 61.50 gives UP.
            symbol.bidChangeStatus = changeStatus(symbol.bid, bid)
            symbol.askChangeStatus = changeStatus(symbol.ask, ask)
            symbol.bid = bid
            symbol.ask = ask
            symbol.high = quote.optDouble("high", symbol.high)
            symbol.low = quote.optDouble("low", symbol.low)
            symbol.serverTime = quote.optString("time", symbol.serverTime)
            symbol.refreshBidAskValues()
            symbol.formatTime()
            // Net change is recomputed only for symbols whose currencyTypeId is 1.
            if (symbol.currencyTypeId == 1) {
                symbol.setNetChange()
            }
        }

        activity?.runOnUiThread {
            // The list is not republished while editing, as for the view model's own updates.
            if (this::viewModel.isInitialized && !mEditing) {
                // Setting the LiveData to its own list triggers observers, so the active adapter
                // re-reads the symbols that were changed in place above.
                viewModel.symbolsList.value = viewModel.symbolsList.value
            }
        }
    }

    /**
     * Prices equal to each other, including a repeated quote, give NO_CHANGE.
     */
    private fun changeStatus(oldPrice: Double, newPrice: Double): ChangeStatus {
        return when {
            newPrice > oldPrice -> ChangeStatus.UP
            newPrice < oldPrice -> ChangeStatus.DOWN
            else -> ChangeStatus.NO_CHANGE
        }
    }

    /**
     * Registered in onResume and removed in onPause under the accounts notification key.
     */
    private val getAccountsObserver: Observer = Observer { _, _ ->
        setPhysicalLabel()
    }

    private val onItemSwipeListener = object : OnItemSwipeListener<String> {
        override fun onItemSwiped(
            position: Int,
            direction: OnItemSwipeListener.SwipeDirection,
            item: String
        ): Boolean {
            return false
        }
    }

    /**
     * Reorders the repository list to match a drag in the filtered view, then saves it and reloads
     * the view model.
     */
    private val onItemDragListener = object : OnItemDragListener<Symbol> {
        // Called for each intermediate step of the drag; only the drop changes data.
        override fun onItemDragged(previousPosition: Int, newPosition: Int, item: Symbol) {
            Log.e("Dropped Item", newPosition.toString())
        }

        override fun onItemDropped(initialPosition: Int, finalPosition: Int, item: Symbol) {
            Log.e("Dropped Item", finalPosition.toString())

            val sourceMap = mutableMapOf<String, Int>()

            // Maps each symbol id to its position in the full repository list, because the adapter
            // positions refer to the filtered list.
            SymbolsRepository.getSymbolsList().forEachIndexed { index, symbol ->
                sourceMap[symbol.id.toString()] = index
            }

            // Drop positions are looked up in the active adapter's filtered list, so the code
            // relies on the same view mode at drag start and drop.
            val source = if (bIsAdvancedView) {
                mAdapter.filteredSymbols[initialPosition]
            } else {
                mSimpleAdapter.filteredSymbols[initialPosition]
            }

            val dest = if (bIsAdvancedView) {
                mAdapter.filteredSymbols[finalPosition]
            } else {
                mSimpleAdapter.filteredSymbols[finalPosition]
            }

            // Translates both filtered rows to full-list indices; if filteredSymbols still holds
            // A, B, C, D and A moves from 0 to 2, sourceIndex is 0 and destIndex is 2.
            val sourceIndex = sourceMap[source.id.toString()]
            val destIndex = sourceMap[dest.id.toString()]

            // Removing first shifts later items back by one, so in that example A is inserted
            // before D and the list becomes B, C, A, D.
            sourceIndex?.let { index ->
                SymbolsRepository.getSymbolsList().removeAt(index)
            }

            // An id missing from the map leaves that step out, so a missing destination removes
            // the source without reinserting it.
            destIndex?.let { index ->
                SymbolsRepository.getSymbolsList().add(index, source)
            }

            // move sourceIndex to dest
            SymbolsRepository.setSymbolsToSharedPref()

            // Reloading publishes the saved order to the observer before the adapter is told to
            // redraw.
            viewModel.initSymbolsList()

            if (bIsAdvancedView) {
                mAdapter.notifyDataSetChanged()
            } else {
                mSimpleAdapter.notifyDataSetChanged()
            }
        }

    }

    /**
     * The observer reads the view mode each time it fires, so it always feeds whichever adapter is
     * active at that moment.
     */
    fun setUpObservers() {
        viewModel.symbolsList.observe(viewLifecycleOwner) {
            if (bIsAdvancedView) {
                mAdapter.setSymbols(it)
            } else {
                mSimpleAdapter.setSymbols(it)
            }
        }
    }

    /**
     * Must be called before setEditing, which uses these menu items.
     */
    fun setMenu(menu: Menu) {
        menuAdd = menu.findItem(R.id.add_symbol)
        menuEdit = menu.findItem(R.id.edit)
        menuFavor = menu.findItem(R.id.favFilter)
        menuCheckAll = menu.findItem(R.id.checkAll)
        menuUncheckAll = menu.findItem(R.id.uncheckAll)
        menuDone = menu.findItem(R.id.done)
    }

    /**
     * Each call flips edit mode, so it also serves as the Done action and the way out of editing
     * when a switch changes.
     */
    fun setEditing() {
        mEditing = !mEditing

        menuAdd.isVisible = !mEditing
        // The favourites item returns only when more than five symbols have currencyTypeId 1,
        // matching the watchlist rule in the popup.
        menuFavor.isVisible = if (!mEditing) {
            SymbolsRepository.getSymbolsList().filter {
                it.currencyTypeId == 1
            }.size > 5
        } else {
            false
        }

        menuEdit.isVisible = !mEditing
        menuUncheckAll.isVisible = mEditing
        menuCheckAll.isVisible = mEditing
        menuDone.isVisible = mEditing

        // Leaving edit mode reloads the list, which picks up the checks and order changed while
        // editing.
        if (!mEditing) {
            viewModel.initSymbolsList()
        }

        // Both adapters and the view model get the flag, so a later view switch shows the same
        // mode.
        mAdapter.isEditing = mEditing
        viewModel.isEditing = mEditing
        mSimpleAdapter.isEditing = mEditing

        if (bIsAdvancedView) {
            mAdapter.notifyDataSetChanged()
        } else {
            mSimpleAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Only the rows currently shown by the active adapter's filter are changed.
     */
    fun setCheckBoxesVal(bChecked: Boolean) {
        val symbols = if (bIsAdvancedView) {
            mAdapter.filteredSymbols
        } else {
            mSimpleAdapter.filteredSymbols
        }

        // Walking backwards and moving each checked symbol to the front keeps their shown order;
        // filtered X, Y, Z ends up as X, Y, Z at the head of the repository list.
        for (i in symbols.size - 1 downTo 0) {
            val symbol = symbols[i]
            symbol.checked = bChecked
            if (bChecked) {
                SymbolsRepository.getSymbolsList().remove(symbol)
                SymbolsRepository.getSymbolsList().add(0, symbol)
            }
        }

        // Unchecking all still leaves the first shown symbol checked, so at least one row stays
        // checked.
        if (symbols.size > 0 && !bChecked) {
            symbols[0].checked = true
        }

        // The new checks and order are saved before the redraw.
        SymbolsRepository.setSymbolsToSharedPref()
        if (bIsAdvancedView) {
            mAdapter.notifyDataSetChanged()
        } else {
            mSimpleAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Each call toggles the filter and reloads the list through the view model.
     */
    fun setFavList() {
        isFavList = !isFavList
        viewModel.isFavList = isFavList
        viewModel.initSymbolsList()
    }

    /**
     * Builds the symbol action popup: section visibility depends on the user type, the watchlist
     * size, trade policy flags and store availability, and each action dismisses the dialog before
     * acting.
     */
    override fun onCellClickListener(symbol: Symbol, position: Int) {
        val pop = PopupQuotesBinding.inflate(layoutInflater)
        val dialog = activity?.let {
            AlertDialog.Builder(it).setView(pop.root).show()
        }
        // With no logged-in user the dialog is still shown but none of its sections or actions are
        // configured.
        val userId = AppManager.instance.loggedInUserId.toString()
        if (userId.isEmpty()) {
            return
        }

        // The watchlist is stored under the user id key as symbol ids joined by the separator; a
        // listed symbol gets the remove label.
        val addedList = ATraderApp.prefs.pull(userId, "").split(Constants.STRING_SEPARATOR)
        if (addedList.contains(symbol.id.toString())) {
            pop.tvWatchList.text = (ATraderApp.appContext.getString(R.string.quotes_menu_watch_remove))
        }

        if (AppManager.instance.currentUser().isPhysical) {
            pop.llDetails.visibility = View.GONE
        }

        val favList = SymbolsRepository.getSymbolsList().filter {
            it.currencyTypeId == 1
        }

        // The watchlist action needs more than five symbols with currencyTypeId 1.
        if (favList.size <= 5) {
            pop.llWatchlist.visibility = View.GONE
        }

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setupDialogUI(pop)

        // A missing policy counts as allowing both flags, so only the symbol's own flags decide.
        val policy = symbol.currencyPolicy
        val sellOnly = policy?.sellOnly ?: true
        val buyOnly = policy?.buyOnly ?: true

        // Trade and store are hidden when the symbol is closed or when neither the buy pair nor
        // the sell pair is fully true; with symbol.buyOnly true and a policy whose buyOnly is
        // true, both stay visible while open.
        if ((!symbol.buyOnly || !buyOnly) && (!symbol.sellOnly || !sellOnly) || symbol.closed) {
            pop.llTrade.visibility = View.GONE
            pop.llEsouk.visibility = View.GONE
            pop.dividerTrade.visibility = View.GONE
            pop.dividerEsouk.visibility = View.GONE
        } else {
            pop.llTrade.visibility = View.VISIBLE
            pop.llEsouk.visibility = View.VISIBLE
            pop.dividerTrade.visibility = View.VISIBLE
            pop.dividerEsouk.visibility = View.VISIBLE
        }

        // The store can be hidden again here even when the check above made it visible.
        if (GenericPolicyRepository.isPolicyInitialized()) {
            if (!GenericPolicyRepository.mGenericPolicy.enableESouq
                || !SoukItemRepository.availableSouk(symbol)
            ) {
                pop.llEsouk.visibility = View.GONE
                pop.dividerEsouk.visibility = View.GONE
            }
        }

        pop.tvTitle.text = symbol.name

        // A symbol with no catalogue item never shows the store action.
        val catalogItem = SoukItemRepository.catalogueItems.filter {
            it.currencyId == symbol.id
        }

        if (catalogItem.isEmpty()) {
            pop.llEsouk.visibility = View.GONE
            pop.dividerEsouk.visibility = View.GONE
        }

        // Opens the trade screen for a new trade, passing the list position as well as the symbol
        // id and name.
        pop.llTrade.setOnClickListener {
            val mainActivity = activity as MainActivity
            val inputIntent = Intent(activity, DoTradeActivity::class.java)
            inputIntent.putExtra("ActionType", ActionType.NEW_TRADE.value)
            inputIntent.putExtra("Index", position)
            inputIntent.putExtra("SymbolId", symbol.id)
            inputIntent.putExtra("SymbolName", symbol.name)
            dialog?.dismiss()
            startActivity(inputIntent)
        }

        // Toggles the symbol's id in the saved watchlist; with no entry yet, the id alone is
        // stored.
        pop.llWatchlist.setOnClickListener {
            val uId = AppManager.instance.loggedInUserId.toString()
            if (ATraderApp.prefs.exists(uId)) {
                val strAddedText = ATraderApp.prefs.pull(uId, "")
                val addedIds = strAddedText.split(Constants.STRING_SEPARATOR).toMutableList()

                // An empty saved string splits into one empty element, which is cleared so the
                // joined result does not start with a separator.
                if (strAddedText == "") {
                    addedIds.clear()
                }

                // A present id is removed and a missing one appended, so two taps restore the
                // original list.
                if (addedIds.contains(symbol.id.toString())) {
                    addedIds.remove(symbol.id.toString())
                } else {
                    addedIds.add(symbol.id.toString())
                }
                ATraderApp.prefs.push(uId, addedIds.joinToString(Constants.STRING_SEPARATOR))
            } else {
                ATraderApp.prefs.push(uId, symbol.id.toString())
            }

            dialog?.dismiss()
            // Reloading after the change lets the list and the favourites filter reflect the
            // edited watchlist.
            viewModel.initSymbolsList()
        }

        pop.llDetails.setOnClickListener {
            dialog?.dismiss()
            val inputIntent = Intent(activity, DetailsActivity::class.java)
            inputIntent.putExtra("SymbolId", symbol.id)
            startActivity(inputIntent)
        }

        // Opens the alert screen in new-alert mode for this symbol.
        pop.llAlert.setOnClickListener {
            dialog?.dismiss()
            val inputIntent = Intent(activity, AddAlertActivity::class.java)
            inputIntent.putExtra("SymbolId", symbol.id)
            inputIntent.putExtra("AlertActionType", AlertActionType.NEW_ALERT.ordinal)
            startActivity(inputIntent)
        }

        // Flips the extra-information preference and redraws the active adapter, which reads the
        // flag while binding rows.
        pop.llExtra.setOnClickListener {
            dialog?.dismiss()
            val bShowExtra = ATraderApp.prefs.pull(Constants.SHOW_HIDE_EXTRA, true)
            ATraderApp.prefs.push(Constants.SHOW_HIDE_EXTRA, !bShowExtra)
            if (bIsAdvancedView) {
                mAdapter.notifyDataSetChanged()
            } else {
                mSimpleAdapter.notifyDataSetChanged()
            }
        }

        pop.llExtra.setOnClickListener {
            dialog?.dismiss()
            val bShowExtra = ATraderApp.prefs.pull(Constants.SHOW_HIDE_EXTRA, true)
            ATraderApp.prefs.push(Constants.SHOW_HIDE_EXTRA, !bShowExtra)
            if (bIsAdvancedView) {
                mAdapter.notifyDataSetChanged()
            } else {
                mSimpleAdapter.notifyDataSetChanged()
            }
        }

        // Hands over to the host activity's store section.
        pop.llEsouk.setOnClickListener {
            dialog?.dismiss()
            ATraderApp.mainActivity.switchToEsouk()
        }

        // The chart is reset only when a different symbol is chosen. The saved chart state is
        // always cleared before switching.
        pop.llChart.setOnClickListener {
            if (symbol.name != ChartDataRepository.chartSymbolName) {
                ATraderApp.mainActivity.mChartViewFragment.resetChart()
                ChartDataRepository.chartSymbolName = symbol.name

            }

            dialog?.dismiss()
            val mainActivity = ATraderApp.mainActivity
            mainActivity.mChartViewFragment.savedChartState = null
            mainActivity.switchToChart()
        }
    }

    /**
     * Adjusts the popup for Arabic, night mode, the extra-information state and the view mode.
     */
    private fun setupDialogUI(pop: PopupQuotesBinding) {
        // In Arabic, every action arrow points left and the title is right-aligned.
        if (AppManager.instance.currentLanguage().equals("ar", true)) {
            pop.imgFavor.setImageResource(R.drawable.arrow_left)
            pop.imgDetails.setImageResource(R.drawable.arrow_left)
            pop.imgTrade.setImageResource(R.drawable.arrow_left)
            pop.imgExtra.setImageResource(R.drawable.arrow_left)
            pop.imgAlert.setImageResource(R.drawable.arrow_left)
            pop.imgEsouk.setImageResource(R.drawable.arrow_left)
            pop.imgChart.setImageResource(R.drawable.arrow_left)
            pop.tvTitle.gravity = Gravity.RIGHT
        }

        // Night mode uses a dark background and tints every action icon white.
        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
            pop.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg_night)
            pop.imgTrade.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            pop.imgDetails.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            pop.imgFavor.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            pop.imgExtra.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            pop.imgAlert.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            pop.imgChart.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
            pop.imgEsouk.setColorFilter(ATraderApp.appContext.getColor(R.color.white))
        } else {
            pop.clLayout.setBackgroundResource(R.drawable.popup_rounded_bg)
        }

        // The label offers to show the extra information when it is currently hidden, matching the
        // toggle in the extra action.
        val bShowExtra = ATraderApp.prefs.pull(Constants.SHOW_HIDE_EXTRA, true)
        if (!bShowExtra) {
            pop.tvExtra.text = ATraderApp.appContext.getString(R.string.quotes_show_extra)
        }

        // The extra-information action is only offered in the advanced view.
        if (!bIsAdvancedView) {
            pop.llExtra.visibility = View.GONE
            pop.dividerExtra.visibility = View.GONE
        }

    }

    /**
     * Places a market order at once with the saved default amount, using the displayed ask for
     * buys and the displayed bid for sells.
     */
    override fun onQuoteOneClicked(symbol: Symbol, type: PosType) {
        var rate = 0.0
        // Any type other than buy or sell keeps a rate of 0.0.
        when (type.value) {
            PosType.BUY.value -> {
                rate = symbol.askShown
            }

            PosType.SELL.value -> {
                rate = symbol.bidShown
            }
        }
        // Defaults to an amount of 1.0 when no one-click amount is saved.
        val amount = ATraderApp.prefs.pull(Constants.ONE_CLICK_DEFAULT_AMOUNT, 1.0)
        // Without a logged-in user nothing is sent and no progress indicator is shown.
        if (AppManager.instance.loggedInUserId.isEmpty()) return

        ATraderApp.mainActivity.showProgressHUD()
        // For physical users a sell first sets the flag for a close alert.
        if (AppManager.instance.currentUser().isPhysical) {
            if (type.value == PosType.SELL.value) {
                AppManager.instance.setShowCloseAlert(true)
            }
        }

        // The symbol's last server time is sent with the order.
        TradesRepository.newMarket(rate, symbol.serverTime, "", amount, "OneClick",
            symbol.id, type.value, AppManager.instance.loggedInUserId.toInt(), object : RequestCallBack {
                override fun onSuccess(message: String) {
                    ATraderApp.mainActivity.hideProgressHUD()
                    // A non-empty reply is shown in a dialog unless it matches the close
                    // confirmation text, compared ignoring case, and only while the fragment is
                    // still attached.
                    if (!message.isEmpty()) {
                        if (!message.equals("Close Market Done Successfully.\n", true)) {
                            if (this@QuotesFragment.activity != null) {
                                val alertDialog =
                                    ATraderApp.mainActivity.commonOkDialog(
                                        AppManager.instance.currentServerName,
                                        message,
                                        null
                                    )
                                alertDialog!!.show()
                            }
                        }
                    }

                }

                // Failures hide the progress indicator and are passed to the shared error display.
                override fun onFailure(throwable: Throwable) {
                    ATraderApp.mainActivity.hideProgressHUD()
                    AppManager.instance.showError(throwable, null)
                }
            })
    }

}
