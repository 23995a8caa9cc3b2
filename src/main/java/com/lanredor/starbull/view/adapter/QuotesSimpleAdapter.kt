/*
 * Shows a filterable, drag-to-reorder list of quote symbols, building each row from a portrait or
 * landscape layout depending on a preference and the current screen orientation. Data moves in
 * three steps: setSymbols or the filter rebuilds filteredSymbols, copies of those symbols are
 * handed to the base adapter through setDataSet, and each row binds from filteredSymbols by its
 * position. The flags isEditing and isOneClick are set from outside and read on every bind, and
 * isOneClick also decides how onClickItem routes a touch. Ticking or clearing a row's checkbox
 * reorders both the SymbolsRepository list and mSymbols, then rebuilds the rows through
 * setSymbols.
 */
package com.lanredor.starbull.view.adapter

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.global.ActionType
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.GenericPolicyRepository
import com.lanredor.starbull.data.repository.SoukItemRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.databinding.QuotesSimpleItemBinding
import com.lanredor.starbull.databinding.QuotesSimpleLandItemBinding
import com.lanredor.starbull.interfaces.OneClickListener
import com.lanredor.starbull.interfaces.QuotesItemClickListener
import com.lanredor.starbull.utils.ViewUtils
import com.lanredor.starbull.view.DoTradeActivity
import com.lanredor.starbull.view.fragment.QuotesFragment
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter
import com.ernestoyaquello.dragdropswiperecyclerview.util.DragDropSwipeDiffCallback

import java.util.Locale

/**
 * mSymbols is also the list the base adapter is built with, so setSymbols changes its contents in
 * place rather than replacing it.
 */
class QuotesSimpleAdapter(
    var mSymbols: ArrayList<Symbol> = arrayListOf(),
    val quotesFragment: QuotesFragment,
    private val cellClickListener: QuotesItemClickListener,
    private val oneClickListener: OneClickListener
) : DragDropSwipeAdapter<Symbol, DragDropSwipeAdapter.ViewHolder>(mSymbols),
    Filterable {
    /**
     * Read on each bind: true shows the drag handle and checkbox and overrides the quote text
     * colours.
     */
    var isEditing = false
    /**
     * Read on each bind and in onClickItem: true turns bid and ask into tinted buy and sell
     * targets.
     */
    var isOneClick = false
    /**
     * Case-insensitive name substring that setSymbols applies; the Filter below does not update
     * it.
     */
    var query = ""
    /**
     * Starts as the same list object as mSymbols; rows are bound from this list by position, not
     * from the item the base class passes in.
     */
    var filteredSymbols: ArrayList<Symbol> = mSymbols

    /**
     * Dragging starts only from a row's imgSort handle; any other holder type returns null.
     */
    override fun getViewToTouchToStartDraggingItem(
        item: Symbol,
        viewHolder: ViewHolder,
        position: Int
    ): View? {
        if (viewHolder is SimpleViewHolder)
            return viewHolder.dragView
        else if (viewHolder is LandscapeViewHolder)
            return viewHolder.dragView
        return null
    }

    /**
     * The layout is chosen when each holder is created, using isLandscape() at that moment.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (!isLandscape()) {
            val inflater = LayoutInflater.from(parent.context)
            val binding = QuotesSimpleItemBinding.inflate(inflater, parent, false)
            return SimpleViewHolder(binding)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            val binding = QuotesSimpleLandItemBinding.inflate(inflater, parent, false)
            return LandscapeViewHolder(binding)
        }
    }

    override fun getViewHolder(itemView: View): ViewHolder {
        TODO("Not yet implemented")
    }

    /**
     * Returns without binding when filteredSymbols is shorter than the shown data set, e.g. 5 rows
     * shown but a new filter keeps 3: positions 3 and 4 are skipped.
     */
    override fun onBindViewHolder(item: Symbol, viewHolder: ViewHolder, position: Int) {
        if (position >= filteredSymbols.size)
            return

        if (viewHolder is SimpleViewHolder)
            viewHolder.bind(filteredSymbols[position])
        else if (viewHolder is LandscapeViewHolder)
            viewHolder.bind(filteredSymbols[position])
    }

    /**
     * Rows match by id, and content counts as changed only when bid or ask with spread, low or
     * high differ; a symbol whose name or isChecked changed but whose four prices stayed equal
     * counts as unchanged content.
     */
    override fun createDiffUtil(
        oldList: List<Symbol>,
        newList: List<Symbol>
    ): DragDropSwipeDiffCallback<Symbol> {
        return object : DragDropSwipeDiffCallback<Symbol>(oldList, newList) {
            override fun isSameItem(oldItem: Symbol, newItem: Symbol): Boolean =
                oldItem.id == newItem.id

            override fun isSameContent(oldItem: Symbol, newItem: Symbol): Boolean =
                oldItem.bidWithSpread == newItem.bidWithSpread &&
                        oldItem.askWithSpread == newItem.askWithSpread &&
                        oldItem.low == newItem.low &&
                        oldItem.high == newItem.high
        }
    }

    /**
     * Callers must pass a list other than mSymbols, because clear() runs before addAll(); the
     * checkbox handlers copy mSymbols into a new list for this reason.
     */
    fun setSymbols(symbols: List<Symbol>) {
        mSymbols.clear()
        mSymbols.addAll(symbols)

        // A new list: filteredSymbols may be mSymbols itself, which must keep every symbol.
        filteredSymbols = arrayListOf()
        symbols.forEach {
            if (it.name.lowercase(Locale.ROOT).contains(query.lowercase(Locale.ROOT)))
                filteredSymbols.add(it)
        }
        // The data set given to the base class is built from it.copy() results, not from the
        // filteredSymbols objects themselves.
        val result: ArrayList<Symbol> = arrayListOf()
        filteredSymbols.forEach {
            result.add(it.copy())
        }

        setDataSet(result)
    }

    /**
     * Portrait row: symbol name, bid and ask, a drag handle, a checkbox and a bottom bar with
     * trade and e-souk buttons.
     */
    inner class SimpleViewHolder(val itemBinding: QuotesSimpleItemBinding) : ViewHolder(itemBinding.root) {

        val dragView: ImageView = itemBinding.imgSort

        fun bind(symbol: Symbol) {
            itemBinding.tvSymbol.text = symbol.name
            // The format string is built from decimalDigits, e.g. 3 gives "%.3f", so an ask of
            // 1.23456 shows as "1.235"; Locale.US keeps the decimal point a dot.
            itemBinding.tvAsk.text = String.format(
                Locale.US,
                "%." + symbol.decimalDigits + "f",
                symbol.askWithSpread
            )
            itemBinding.tvBid.text = String.format(
                Locale.US,
                "%." + symbol.decimalDigits + "f",
                symbol.bidWithSpread
            )
            itemBinding.tvBid.setTextColor(symbol.getTextColor(symbol.bidChangeStatus))
            itemBinding.tvAsk.setTextColor(symbol.getTextColor(symbol.askChangeStatus))


            itemBinding.ibCheck.isChecked = symbol.isChecked
            // A ticked symbol moves to the front of both the repository list and mSymbols. A
            // cleared one moves to the end of the repository list but leaves mSymbols, so it drops
            // out of this list: mSymbols [A,B,C] with B cleared becomes [A,C] while the repository
            // ends with B.
            itemBinding.ibCheck.setOnClickListener {
                val check = (it as AppCompatCheckBox).isChecked
                itemBinding.imgSort.visibility = if (check) View.VISIBLE else View.GONE
                symbol.isChecked = check
                // The preference write happens before the lists are reordered.
                SymbolsRepository.setSymbolsToSharedPref()
                SymbolsRepository.getSymbolsList().remove(symbol)
                mSymbols.remove(symbol)
                if (check) {
                    SymbolsRepository.getSymbolsList().add(0, symbol)
                    mSymbols.add(0, symbol)
                } else
                    SymbolsRepository.getSymbolsList().add(symbol)
                // Passes a fresh copy because setSymbols clears mSymbols before adding.
                val symbols = ArrayList<Symbol>()
                symbols.addAll(mSymbols)
                setSymbols(symbols)
            }

            // Opens the trade screen for a new trade on this symbol, passing its id and name as
            // extras, from whatever activity is current.
            itemBinding.btnTrade.setOnClickListener {
                val mainActivity = ATraderApp.mainActivity
                val intent = Intent(ATraderApp.currentActivity()!!, DoTradeActivity::class.java)
                intent.putExtra("ActionType", ActionType.NEW_TRADE.value)
                intent.putExtra("SymbolId", symbol.id)
                intent.putExtra("SymbolName", symbol.name)
                ATraderApp.currentActivity()!!.startActivity(intent)
            }

            // Switches only when the generic policy enables e-souk; otherwise the tap does
            // nothing.
            itemBinding.btnEsouk.setOnClickListener {
                val mainActivity = ATraderApp.mainActivity
                if (GenericPolicyRepository.mGenericPolicy.enableESouq)
                    mainActivity.switchToEsouk()
            }

            // indexOf compares with equals, so the symbol equal to the first filtered entry is
            // marked checked in the model on every bind.
            if (filteredSymbols.indexOf(symbol) == 0) {
                itemBinding.ibCheck.visibility = GONE
                symbol.isChecked = true
            }

            // One-click mode tints the sell and buy containers by each side's change status and
            // shows white text. The else branch clears the backgrounds so a reused holder loses
            // the tint when the mode is turned off.
            if (isOneClick) {
                itemBinding.tvBid.setTextColor(Color.WHITE)
                itemBinding.tvAsk.setTextColor(Color.WHITE)
                itemBinding.clSell.setBackgroundResource(R.drawable.one_click_button_bg)
                itemBinding.clBuy.setBackgroundResource(R.drawable.one_click_button_bg)
                itemBinding.clSell.background.setColorFilter(
                    symbol.getButtonColor(
                        symbol.bidChangeStatus
                    ), PorterDuff.Mode.SRC_IN
                )
                itemBinding.clBuy.background.setColorFilter(
                    symbol.getButtonColor(
                        symbol.askChangeStatus
                    ), PorterDuff.Mode.SRC_IN
                )
                itemBinding.clBottom.visibility = GONE
            } else {
                itemBinding.clSell.setBackgroundResource(0)
                itemBinding.clBuy.setBackgroundResource(0)
            }

            // Runs after the colour steps above, so in edit mode its colours win: the one-click
            // tint becomes transparent and the quote text is white or black depending on the
            // night-mode preference.
            if (isEditing) {
                itemBinding.imgSort.visibility = VISIBLE
                itemBinding.ibCheck.visibility = VISIBLE
                if (isOneClick) {
                    itemBinding.clSell.background.setColorFilter(
                        Color.TRANSPARENT,
                        PorterDuff.Mode.SRC_IN
                    )
                    itemBinding.clBuy.background.setColorFilter(
                        Color.TRANSPARENT,
                        PorterDuff.Mode.SRC_IN
                    )
                }
                if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
                    itemBinding.tvAsk.setTextColor(
                        ATraderApp.appContext.getColor(R.color.white)
                    )
                    itemBinding.tvBid.setTextColor(
                        ATraderApp.appContext.getColor(R.color.white)
                    )
                } else {
                    itemBinding.tvAsk.setTextColor(
                        ATraderApp.appContext.getColor(R.color.black)
                    )
                    itemBinding.tvBid.setTextColor(
                        ATraderApp.appContext.getColor(R.color.black)
                    )
                }
            } else {
                itemBinding.imgSort.visibility = GONE
                itemBinding.ibCheck.visibility = GONE
            }

            // A missing currency policy counts as allowing both sides. The bar appears when the
            // symbol is buy-only or sell-only with a matching policy, is not closed and the
            // physical preference is on; e.g. buyOnly true, policy null, closed false, physical on
            // gives VISIBLE. This block runs last, so it decides clBottom even after the one-click
            // step hid it.
            val policy = symbol.currencyPolicy
            val buyOnlyPolicy = policy == null || policy.buyOnly
            val sellOnlyPolicy = policy == null || policy.sellOnly
            if ((symbol.buyOnly && buyOnlyPolicy ||
                        symbol.sellOnly && sellOnlyPolicy) && !symbol.closed
            ) {
                if (ATraderApp.prefs.pull(Constants.IS_PHYSICAL, false)) {
                    itemBinding.clBottom.visibility = VISIBLE
                    // The e-souk button is hidden only once the generic policy is initialized and
                    // either e-souk is off or SoukItemRepository reports no souk for this symbol;
                    // this bind never sets it back to visible.
                    if (GenericPolicyRepository.isPolicyInitialized() &&
                        (!GenericPolicyRepository.mGenericPolicy.enableESouq ||
                                !SoukItemRepository.availableSouk(symbol)))
                        itemBinding.btnEsouk.visibility = GONE
                } else
                    itemBinding.clBottom.visibility = GONE
            } else {
                itemBinding.clBottom.visibility = GONE
            }
        }
    }

    /**
     * Landscape row: adds time, low and high, tints the bid and ask text views themselves in
     * one-click mode and has no drag-to-e-souk policy check on the bottom bar.
     */
    inner class LandscapeViewHolder(val itemBinding: QuotesSimpleLandItemBinding) : ViewHolder(itemBinding.root) {

        val dragView: ImageView = itemBinding.imgSort

        fun bind(symbol: Symbol) {
            itemBinding.tvSymbol.text = symbol.name
            itemBinding.tvAsk.text = String.format(
                Locale.US,
                "%." + symbol.decimalDigits + "f",
                symbol.askWithSpread
            )
            itemBinding.tvBid.text = String.format(
                Locale.US,
                "%." + symbol.decimalDigits + "f",
                symbol.bidWithSpread
            )
            itemBinding.tvBid.setTextColor(symbol.getTextColor(symbol.bidChangeStatus))
            itemBinding.tvAsk.setTextColor(symbol.getTextColor(symbol.askChangeStatus))

            // Low and high use the same decimalDigits-based format as bid and ask.
            itemBinding.tvTime.text = symbol.time
            itemBinding.tvLow.text = String.format(Locale.US, "%." + symbol.decimalDigits + "f",
                symbol.low)
            itemBinding.tvHigh.text = String.format(Locale.US, "%." + symbol.decimalDigits + "f",
                symbol.high)

            itemBinding.ibCheck.isChecked = symbol.isChecked
            // Same reordering rules as the portrait checkbox: ticked moves to the front of both
            // lists, cleared leaves mSymbols and goes to the end of the repository list.
            itemBinding.ibCheck.setOnClickListener {
                val check = (it as AppCompatCheckBox).isChecked
                itemBinding.imgSort.visibility = if (check) VISIBLE else GONE
                symbol.isChecked = check
                SymbolsRepository.setSymbolsToSharedPref()
                SymbolsRepository.getSymbolsList().remove(symbol)
                mSymbols.remove(symbol)
                if (check) {
                    SymbolsRepository.getSymbolsList().add(0, symbol)
                    mSymbols.add(0, symbol)
                } else
                    SymbolsRepository.getSymbolsList().add(symbol)
                val symbols = ArrayList<Symbol>()
                symbols.addAll(mSymbols)
                setSymbols(symbols)
            }

            itemBinding.btnTrade.setOnClickListener {
                val intent = Intent(ATraderApp.currentActivity()!!, DoTradeActivity::class.java)
                intent.putExtra("ActionType", ActionType.NEW_TRADE.value)
                intent.putExtra("SymbolId", symbol.id)
                intent.putExtra("SymbolName", symbol.name)
                ATraderApp.currentActivity()!!.startActivity(intent)
            }

            itemBinding.btnEsouk.setOnClickListener {
                if (GenericPolicyRepository.mGenericPolicy.enableESouq)
                    ATraderApp.mainActivity.switchToEsouk()
            }

            if (filteredSymbols.indexOf(symbol) == 0) {
                itemBinding.ibCheck.visibility = GONE
                symbol.isChecked = true
            }

            if (isOneClick) {
                itemBinding.tvBid.setTextColor(Color.WHITE)
                itemBinding.tvAsk.setTextColor(Color.WHITE)
                itemBinding.tvBid.setBackgroundResource(R.drawable.one_click_button_bg)
                itemBinding.tvAsk.setBackgroundResource(R.drawable.one_click_button_bg)
                itemBinding.tvBid.background.setColorFilter(
                    symbol.getButtonColor(
                        symbol.bidChangeStatus
                    ), PorterDuff.Mode.SRC_IN
                )
                itemBinding.tvAsk.background.setColorFilter(
                    symbol.getButtonColor(
                        symbol.askChangeStatus
                    ), PorterDuff.Mode.SRC_IN
                )
                itemBinding.clBottom.visibility = GONE
            } else {
                itemBinding.tvBid.setBackgroundResource(0)
                itemBinding.tvAsk.setBackgroundResource(0)
            }

            // In edit mode all four price texts take the color_text resource rather than following
            // the night-mode preference as the portrait row does.
            if (isEditing) {
                itemBinding.imgSort.visibility = VISIBLE
                itemBinding.ibCheck.visibility = VISIBLE
                if (isOneClick) {
                    itemBinding.tvAsk.background.setColorFilter(
                        Color.TRANSPARENT,
                        PorterDuff.Mode.SRC_IN
                    )
                    itemBinding.tvBid.background.setColorFilter(
                        Color.TRANSPARENT,
                        PorterDuff.Mode.SRC_IN
                    )
                }
                itemBinding.tvAsk.setTextColor(
                    ATraderApp.appContext.getColor(R.color.color_text)
                )
                itemBinding.tvBid.setTextColor(
                    ATraderApp.appContext.getColor(R.color.color_text)
                )
                itemBinding.tvLow.setTextColor(
                    ATraderApp.appContext.getColor(R.color.color_text)
                )
                itemBinding.tvHigh.setTextColor(
                    ATraderApp.appContext.getColor(R.color.color_text)
                )
            } else {
                itemBinding.imgSort.visibility = GONE
                itemBinding.ibCheck.visibility = GONE
            }

            // Same rule as the portrait row for showing the bottom bar, without the e-souk button
            // check.
            val policy = symbol.currencyPolicy
            val buyOnlyPolicy = policy == null || policy.buyOnly
            val sellOnlyPolicy = policy == null || policy.sellOnly
            if ((symbol.buyOnly && buyOnlyPolicy ||
                        symbol.sellOnly && sellOnlyPolicy) && !symbol.closed) {
                if (ATraderApp.prefs.pull(Constants.IS_PHYSICAL, false)) {
                    itemBinding.clBottom.visibility = VISIBLE
                } else
                    itemBinding.clBottom.visibility = GONE
            } else {
                itemBinding.clBottom.visibility = GONE
            }
        }
    }

    /**
     * Both conditions must hold: the landscape preference, which defaults to true, and the
     * fragment's current orientation being landscape.
     */
    fun isLandscape() = ATraderApp.prefs.pull(
        Constants.IS_LANDSCAPE_ALLOWED, true
    ) && quotesFragment.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    override fun getFilter(): Filter {

        // Filters by a case-insensitive substring of the symbol name; an empty constraint resets
        // filteredSymbols to the mSymbols object itself.
        return object : Filter() {
            //run on background thread
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val charString = charSequence.toString()
                // filteredSymbols is assigned here already, before publishResults runs, and the
                // constraint is not stored in query, so a later setSymbols call reapplies query
                // instead.
                filteredSymbols = if (charString.isEmpty()) {
                    mSymbols
                } else {
                    val resultList = ArrayList<Symbol>()
                    for (row in mSymbols) {
                        if (row.name.lowercase(Locale.ROOT)
                                .contains(charString.lowercase(Locale.ROOT))
                        )
                            resultList.add(row)
                    }
                    resultList
                }

                val filterResults = FilterResults()
                filterResults.values = filteredSymbols

                return filterResults
            }

            //running on the UI thread
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                if (filterResults != null) {
                    // Stores the filtered list and hands copies of its symbols to the base
                    // adapter, as setSymbols does.
                    filteredSymbols = filterResults.values as ArrayList<Symbol>
                    val result: ArrayList<Symbol> = arrayListOf()
                    filteredSymbols.forEach {
                        result.add(it.copy())
                    }
                    setDataSet(result)
                }
            }
        }
    }

    /**
     * Touch positions outside filteredSymbols are ignored. The list's screen offset is added to
     * the event's x and y before each hit-test against a row view.
     */
    fun onClickItem(recyclerView: RecyclerView, position: Int, e: MotionEvent) {
        if (position < 0 || position >= filteredSymbols.size)
            return

        val symbol = filteredSymbols[position]
        if (isLandscape()) {
            val holder = recyclerView.findViewHolderForAdapterPosition(position)
            // Screen offset of the list, used to hit-test the touch against the item's views
            val location = IntArray(2)
            recyclerView.getLocationOnScreen(location)
            // Outside one-click mode a touch on the trade or e-souk button is left to those
            // buttons' own listeners; anywhere else counts as a cell click.
            if (!isOneClick) {
                if (!ViewUtils.isViewContains(
                        (holder as LandscapeViewHolder).itemBinding.btnTrade, e.x + location[0],
                        e.y + location[1]
                    )
                    &&
                    !ViewUtils.isViewContains(
                        holder.itemBinding.btnEsouk, e.x + location[0],
                        e.y + location[1]
                    )
                )
                    cellClickListener.onCellClickListener(symbol, position)
            } else {
                // Landscape one-click: a touch on the bid text sells, on the ask text buys, and
                // anywhere else in the row counts as a cell click.
                if (ViewUtils.isViewContains(
                        (holder as LandscapeViewHolder).itemBinding.tvBid,
                        e.x + location[0],
                        e.y + location[1]
                    )
                )
                    oneClickListener.onQuoteOneClicked(symbol, PosType.SELL)
                else if (ViewUtils.isViewContains(
                        holder.itemBinding.tvAsk,
                        e.x + location[0],
                        e.y + location[1]
                    )
                )
                    oneClickListener.onQuoteOneClicked(symbol, PosType.BUY)
                else cellClickListener.onCellClickListener(symbol, position)
            }
        } else {
            val holder = recyclerView.findViewHolderForAdapterPosition(position)
            val location = IntArray(2)
            recyclerView.getLocationOnScreen(location)
            if (!isOneClick) {
                if (!ViewUtils.isViewContains(
                        (holder as SimpleViewHolder).itemBinding.btnTrade,
                        e.x + location[0],
                        e.y + location[1]
                    )
                    &&
                    !ViewUtils.isViewContains(
                        holder.itemBinding.btnEsouk,
                        e.x + location[0],
                        e.y + location[1]
                    )
                )
                    cellClickListener.onCellClickListener(symbol, position)
            } else {
                // Portrait one-click checks the buy container first, then the sell container, and
                // falls back to a cell click.
                if (ViewUtils.isViewContains(
                        (holder as SimpleViewHolder).itemBinding.clBuy,
                        e.x + location[0],
                        e.y + location[1]
                    )
                )
                    oneClickListener.onQuoteOneClicked(symbol, PosType.BUY)
                else if (ViewUtils.isViewContains(
                        holder.itemBinding.clSell,
                        e.x + location[0],
                        e.y + location[1]
                    )
                )
                    oneClickListener.onQuoteOneClicked(symbol, PosType.SELL)
                else cellClickListener.onCellClickListener(symbol, position)
            }
        }
    }
}
