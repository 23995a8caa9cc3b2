/*
 * Adapts a list of quote symbols to a drag, drop and swipe RecyclerView, picking one of two row
 * layouts according to isOneClick. Rows read their data from filteredSymbols, the name-filtered
 * subset of mSymbols. setSymbols and getFilter rebuild that subset and hand it to the library
 * through setDataSet. Ticking a row's check box moves the symbol in both the repository list and
 * mSymbols, then rebuilds through setSymbols. isEditing decides whether each row shows its sort
 * handle and check box. In one-click mode, onClickItem uses the touch point to choose buy, sell or
 * a plain cell click.
 */
package com.lanredor.starbull.view.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.databinding.QuotesAdvancedItemBinding
import com.lanredor.starbull.databinding.QuotesAdvancedOctItemBinding
import com.lanredor.starbull.interfaces.OneClickListener
import com.lanredor.starbull.interfaces.QuotesItemClickListener
import com.lanredor.starbull.utils.ViewUtils
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter
import com.ernestoyaquello.dragdropswiperecyclerview.util.DragDropSwipeDiffCallback
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * mSymbols is the full list and also the list given to the library's constructor; setSymbols
 * changes it in place, so that list object is never replaced.
 */
class QuotesAdapter(
    private var mSymbols: ArrayList<Symbol> = arrayListOf(),
    private val cellClickListener: QuotesItemClickListener,
    private val oneClickListener: OneClickListener
) : DragDropSwipeAdapter<Symbol, DragDropSwipeAdapter.ViewHolder>(mSymbols), Filterable {
    /**
     * Starts as the same list object as mSymbols; an empty filter string makes it that object
     * again.
     */
    var filteredSymbols: ArrayList<Symbol> = mSymbols
    /**
     * Read only in onCreateViewHolder and onClickItem, so holders that already exist keep the
     * layout they were created with.
     */
    var isOneClick = false
    /**
     * Only setSymbols filters by this text; the Filter from getFilter works from its own argument
     * and never writes here.
     */
    var query = ""
    /**
     * Read on each bind, so a change shows only after rows are bound again.
     */
    var isEditing = false

    /**
     * viewType is ignored; every holder gets the layout chosen by isOneClick at the moment it is
     * created.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): DragDropSwipeAdapter.ViewHolder {
        return if (!isOneClick) {
            val binding = QuotesAdvancedItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            ViewHolder(binding)
        } else {
            val binding = QuotesAdvancedOctItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            OneClickViewHolder(binding)
        }
    }

    /**
     * The row is filled from filteredSymbols[position], not from item, so the bound object is the
     * one kept in this adapter rather than the copy held by the library. The size check skips a
     * position that filteredSymbols does not reach.
     */
    override fun onBindViewHolder(item: Symbol, viewHolder: DragDropSwipeAdapter.ViewHolder, position: Int) {
        // Get the data model based on position
        if (position >= filteredSymbols.size) return
        // Set item views based on your views and data model
        if (viewHolder is ViewHolder) viewHolder.bind(filteredSymbols[position])
        else if (viewHolder is OneClickViewHolder) viewHolder.bind(filteredSymbols[position])
    }

    /**
     * The sort image in either layout is the drag handle; any other holder type yields null.
     */
    override fun getViewToTouchToStartDraggingItem(
        item: Symbol, viewHolder: DragDropSwipeAdapter.ViewHolder, position: Int
    ): View? {
        return if (viewHolder is ViewHolder) viewHolder.dragView else if (viewHolder is OneClickViewHolder) viewHolder.dragView else null
    }

    override fun getViewHolder(itemView: View): ViewHolder {
        TODO("Not yet implemented")
    }

    /**
     * Holder for the standard row layout; bind fills it and wires the check box.
     */
    inner class ViewHolder(val itemBinding: QuotesAdvancedItemBinding) :
        DragDropSwipeAdapter.ViewHolder(
            itemBinding.root
        ) {
        val dragView: ImageView = itemBinding.imgSort

        fun bind(symbol: Symbol) {
            // Dividing by the font scale cancels the user's text-size setting: with a scale of
            // 1.25, a constant of 20 gives 16sp, which draws at the size 20sp has at scale 1.
            itemBinding.tvBid.textSize =
                Constants.QUOTES_PRICE_FONT / ATraderApp.appContext.resources.configuration.fontScale
            itemBinding.tvAsk.textSize =
                Constants.QUOTES_PRICE_FONT / ATraderApp.appContext.resources.configuration.fontScale
            itemBinding.tvSymbol.text = symbol.name
            // Locale.US keeps '.' as the separator, which setStyledText searches for. With
            // decimalDigits 5, a price of 1.234567 becomes "1.23457".
            itemBinding.tvAsk.setStyledText(
                price = String.format(
                    Locale.US,
                    "%." + symbol.decimalDigits + "f",
                    symbol.askWithSpread
                )
            )
            itemBinding.tvBid.setStyledText(
                price = String.format(
                    Locale.US,
                    "%." + symbol.decimalDigits + "f",
                    symbol.bidWithSpread
                )
            )

            itemBinding.tvLow.text =
                ATraderApp.appContext.getString(R.string.symbol_low_format, symbol.low.toString())
            itemBinding.tvHigh.text =
                ATraderApp.appContext.getString(R.string.symbol_high_format, symbol.high.toString())
            itemBinding.tvTime.text = symbol.time
            // Spread in points is (ask − bid) × 10^decimalDigits, rounded. For example, ask
            // 1.23460 and bid 1.23450 with 5 digits gives 0.0001 × 100000 = 10.
            itemBinding.tvSpread.text = ATraderApp.appContext.getString(
                R.string.spread_format, ((symbol.askWithSpread.minus(
                    symbol.bidWithSpread
                )).times(10.0.pow(symbol.decimalDigits.toDouble()))).roundToInt()
            )

            itemBinding.tvBid.setTextColor(symbol.getTextColor(symbol.bidChangeStatus))
            itemBinding.tvAsk.setTextColor(symbol.getTextColor(symbol.askChangeStatus))
            itemBinding.ibCheck.isChecked = symbol.isChecked
            // The click handler captures this bound symbol and updates it directly. A checked
            // symbol is moved to index 0 of both the repository list and mSymbols. An unchecked
            // one is appended to the end of the repository list but is not put back into mSymbols,
            // so it drops out of this adapter's list.
            itemBinding.ibCheck.setOnClickListener {
                val isChecked = (it as AppCompatCheckBox).isChecked
                symbol.isChecked = isChecked
                if (isChecked) itemBinding.imgSort.visibility = View.VISIBLE else
                    itemBinding.imgSort.visibility = View.GONE

                SymbolsRepository.setSymbolsToSharedPref()
                SymbolsRepository.getSymbolsList().remove(symbol)
                mSymbols.remove(symbol)
                if (isChecked) {
                    SymbolsRepository.getSymbolsList().add(
                        0, symbol
                    )
                    mSymbols.add(
                        0, symbol
                    )
                } else {
                    SymbolsRepository.getSymbolsList().add(symbol)
                }
                // A copy is passed because setSymbols clears mSymbols before adding from its
                // argument; passing mSymbols itself would empty the list.
                setSymbols(ArrayList<Symbol>().also { it.addAll(mSymbols) })
            }
            if (isEditing) {
                itemBinding.imgSort.visibility = VISIBLE
                itemBinding.ibCheck.visibility = VISIBLE
            } else {
                itemBinding.imgSort.visibility = GONE
                itemBinding.ibCheck.visibility = GONE
            }

            // indexOf matches with equals. The first row of the filtered list has its check box
            // hidden and is forced to checked, so it cannot be unticked.
            if (filteredSymbols.indexOf(symbol) == 0) {
                itemBinding.ibCheck.visibility = GONE
                symbol.isChecked = true
            }
            setUpExtraValues(itemBinding, symbol)
        }

        /**
         * The open, close, last and change block is shown when the SHOW_HIDE_EXTRA preference is
         * true or has never been stored. Otherwise it is hidden and its texts keep whatever they
         * held before.
         */
        fun setUpExtraValues(
            binding: QuotesAdvancedItemBinding, symbol: Symbol
        ) {
            if (ATraderApp.prefs.pull(Constants.SHOW_HIDE_EXTRA, defaultVal = true)) {
                binding.clExtra.visibility = VISIBLE
                binding.tvExtraOpen.text = ATraderApp.appContext.getString(
                    R.string.symbol_open_format, symbol.formatPrice(symbol.open)
                )
                binding.tvExtraClose.text = ATraderApp.appContext.getString(
                    R.string.symbol_close_format, symbol.formatPrice(symbol.close)
                )
                binding.tvExtraLast.text = ATraderApp.appContext.getString(
                    R.string.symbol_last_format, symbol.formatPrice(symbol.lastPrice)
                )
                // Rounded to two decimals with a '.' separator; for example, 1.2345 becomes
                // "1.23".
                val percentChangeRound = String.format(Locale.US, "%.2f", symbol.percentChg)
                binding.tvExtraChange.text = ATraderApp.appContext.getString(
                    R.string.symbol_change_format,
                    symbol.formatPrice(symbol.netChg),
                    percentChangeRound
                )
            } else {
                binding.clExtra.visibility = GONE
            }
        }

    }

    /**
     * Holder for the one-click layout; onClickItem hit-tests its clBuy and clSell areas. bind
     * fills the same fields as ViewHolder and also tints those buttons.
     */
    inner class OneClickViewHolder(val itemBinding: QuotesAdvancedOctItemBinding) :
        DragDropSwipeAdapter.ViewHolder(
            itemBinding.root
        ) {
        val dragView: ImageView = itemBinding.imgSort

        fun bind(symbol: Symbol) {
            itemBinding.tvBid.textSize =
                Constants.QUOTES_PRICE_FONT / ATraderApp.appContext.resources.configuration.fontScale
            itemBinding.tvAsk.textSize =
                Constants.QUOTES_PRICE_FONT / ATraderApp.appContext.resources.configuration.fontScale
            itemBinding.tvSymbol.text = symbol.name
            itemBinding.tvAsk.setStyledText(
                price = String.format(
                    Locale.US,
                    "%." + symbol.decimalDigits + "f",
                    symbol.askWithSpread
                )
            )
            itemBinding.tvBid.setStyledText(
                price = String.format(
                    Locale.US,
                    "%." + symbol.decimalDigits + "f",
                    symbol.bidWithSpread
                )
            )

            itemBinding.tvLow.text =
                ATraderApp.appContext.getString(R.string.symbol_low_format, symbol.low.toString())
            itemBinding.tvHigh.text =
                ATraderApp.appContext.getString(R.string.symbol_high_format, symbol.high.toString())
            itemBinding.tvTime.text = symbol.time
            itemBinding.tvSpread.text = ATraderApp.appContext.getString(
                R.string.spread_format, ((symbol.askWithSpread.minus(
                    symbol.bidWithSpread
                )).times(10.0.pow(symbol.decimalDigits.toDouble()))).roundToInt()
            )

            // The sell button follows the bid's change status and the buy button the ask's. SRC_IN
            // replaces the background's colour while keeping its shape, and this tint is applied
            // again on every bind.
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

            itemBinding.ibCheck.isChecked = symbol.isChecked
            itemBinding.ibCheck.setOnClickListener {
                val isChecked = (it as AppCompatCheckBox).isChecked
                symbol.isChecked = isChecked
                if (isChecked) itemBinding.imgSort.visibility = View.VISIBLE else
                    itemBinding.imgSort.visibility = View.GONE

                SymbolsRepository.setSymbolsToSharedPref()
                SymbolsRepository.getSymbolsList().remove(symbol)
                mSymbols.remove(symbol)
                if (isChecked) {
                    SymbolsRepository.getSymbolsList().add(
                        0, symbol
                    )
                    mSymbols.add(
                        0, symbol
                    )
                } else {
                    SymbolsRepository.getSymbolsList().add(symbol)
                }
                setSymbols(ArrayList<Symbol>().also { it.addAll(mSymbols) })
            }
            // Editing overrides the tints just set with transparent ones. Text turns white when
            // the IS_Night_Mode preference is true and black otherwise. Outside editing the text
            // is always white, and the next bind restores the tints.
            if (isEditing) {
                itemBinding.imgSort.visibility = VISIBLE
                itemBinding.ibCheck.visibility = VISIBLE
                itemBinding.clSell.background.setColorFilter(
                    Color.TRANSPARENT, PorterDuff.Mode.SRC_IN
                )
                itemBinding.clBuy.background.setColorFilter(
                    Color.TRANSPARENT, PorterDuff.Mode.SRC_IN
                )
                if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
                    itemBinding.tvAsk.setTextColor(
                        ATraderApp.appContext.getColor(R.color.white)
                    )
                    itemBinding.tvBid.setTextColor(
                        ATraderApp.appContext.getColor(R.color.white)
                    )
                    itemBinding.tvLow.setTextColor(
                        ATraderApp.appContext.getColor(R.color.white)
                    )
                    itemBinding.tvHigh.setTextColor(
                        ATraderApp.appContext.getColor(R.color.white)
                    )
                    itemBinding.tvBuyLabel.setTextColor(
                        ATraderApp.appContext.getColor(R.color.white)
                    )
                    itemBinding.tvSellLabel.setTextColor(
                        ATraderApp.appContext.getColor(R.color.white)
                    )
                } else {
                    itemBinding.tvAsk.setTextColor(
                        ATraderApp.appContext.getColor(R.color.black)
                    )
                    itemBinding.tvBid.setTextColor(
                        ATraderApp.appContext.getColor(R.color.black)
                    )
                    itemBinding.tvLow.setTextColor(
                        ATraderApp.appContext.getColor(R.color.black)
                    )
                    itemBinding.tvHigh.setTextColor(
                        ATraderApp.appContext.getColor(R.color.black)
                    )
                    itemBinding.tvBuyLabel.setTextColor(
                        ATraderApp.appContext.getColor(R.color.black)
                    )
                    itemBinding.tvSellLabel.setTextColor(
                        ATraderApp.appContext.getColor(R.color.black)
                    )
                }

            } else {
                itemBinding.imgSort.visibility = GONE
                itemBinding.ibCheck.visibility = GONE
                itemBinding.tvAsk.setTextColor(
                    ATraderApp.appContext.getColor(R.color.white)
                )
                itemBinding.tvBid.setTextColor(
                    ATraderApp.appContext.getColor(R.color.white)
                )
                itemBinding.tvLow.setTextColor(
                    ATraderApp.appContext.getColor(R.color.white)
                )
                itemBinding.tvHigh.setTextColor(
                    ATraderApp.appContext.getColor(R.color.white)
                )
                itemBinding.tvBuyLabel.setTextColor(
                    ATraderApp.appContext.getColor(R.color.white)
                )
                itemBinding.tvSellLabel.setTextColor(
                    ATraderApp.appContext.getColor(R.color.white)
                )
            }

            // Same rule as the standard row: the first filtered symbol cannot be unticked and is
            // marked checked.
            if (filteredSymbols.indexOf(symbol) == 0) {
                itemBinding.ibCheck.visibility = GONE
                symbol.isChecked = true
            }
            setUpExtraValues(itemBinding, symbol)
        }

        fun setUpExtraValues(
            binding: QuotesAdvancedOctItemBinding, symbol: Symbol
        ) {
            if (ATraderApp.prefs.pull(Constants.SHOW_HIDE_EXTRA, defaultVal = true)) {
                binding.clExtra.visibility = VISIBLE
                binding.tvExtraOpen.text = ATraderApp.appContext.getString(
                    R.string.symbol_open_format, symbol.formatPrice(symbol.open)
                )
                binding.tvExtraClose.text = ATraderApp.appContext.getString(
                    R.string.symbol_close_format, symbol.formatPrice(symbol.close)
                )
                binding.tvExtraLast.text = ATraderApp.appContext.getString(
                    R.string.symbol_last_format, symbol.formatPrice(symbol.lastPrice)
                )
                val percentChangeRound = String.format(Locale.US, "%.2f", symbol.percentChg)
                binding.tvExtraChange.text = ATraderApp.appContext.getString(
                    R.string.symbol_change_format,
                    symbol.formatPrice(symbol.netChg),
                    percentChangeRound
                )
            } else {
                binding.clExtra.visibility = GONE
            }
        }

    }

    /**
     * Splits a formatted price into three size bands: text before the two emphasised characters at
     * 0.66, the emphasised pair at full size, and the tail at 0.5. "1.23457" gives "1.234" small,
     * "45" full and "7" half. "123.45" moves the start back over the dot, giving "12", "3.4" and
     * "5". "12.5" gives "12" full and ".5" half.
     */
    fun TextView.setStyledText(price: String) {
        if (price.isEmpty()) this.text = "0.00"
        val sp = SpannableString(price)

        // Select & Increase size of int part of price
        if (price.length > 2 && (price.length > 3 || !("." in price))) {
            val indexDot = price.indexOf('.')
            var intEndLimit = price.length - 1
            // When only one digit follows the dot, the tail is the dot and that digit, and the
            // pair before the dot is emphasised.
            if (indexDot == price.length - 2) intEndLimit = price.length - 2
            var intStartLimit = intEndLimit - 2
            // Emphasis starts one character earlier when the dot falls inside the pair, so three
            // characters are enlarged and two of them are digits.
            if (indexDot in intStartLimit until intEndLimit) intStartLimit -= 1
            if (intStartLimit < 0) intStartLimit = 0


            val intSectionLength: Int = intEndLimit - intStartLimit

            val endSectionStripped: String = price.substring(
                startIndex = intEndLimit, price.length
            )
            val intSectionStripped: String = price.substring(
                startIndex = intStartLimit, intStartLimit + intSectionLength
            )
            val frontSectionStripped: String = price.let {
                if (intStartLimit > 0) price.substring(
                    startIndex = 0, intStartLimit
                )
                else ""
            }
            // A start of 0 leaves this span empty, as in the "12.5" case, where nothing sits
            // before the pair.
            sp.setSpan(
                RelativeSizeSpan(0.66f),
                0,
                intStartLimit,
                0
            )
            sp.setSpan(
                RelativeSizeSpan(1f),
                intStartLimit,
                intEndLimit,
                0
            )
            sp.setSpan(
                RelativeSizeSpan(
                    0.5f
                ), intEndLimit, price.length, 0
            )
        }
        this.text = sp
    }

    /**
     * Rows are matched by id. Only bid, ask, low and high are compared for content, so a change
     * limited to other fields, such as time or the extra values, counts as unchanged.
     */
    override fun createDiffUtil(
        oldList: List<Symbol>, newList: List<Symbol>
    ): DragDropSwipeDiffCallback<Symbol> {
        return object : DragDropSwipeDiffCallback<Symbol>(oldList, newList) {
            override fun isSameItem(oldItem: Symbol, newItem: Symbol): Boolean {
                return oldItem.id == newItem.id
            }

            override fun isSameContent(oldItem: Symbol, newItem: Symbol): Boolean {
                return oldItem.bidWithSpread == newItem.bidWithSpread && oldItem.askWithSpread == newItem.askWithSpread && oldItem.low == newItem.low && oldItem.high == newItem.high
            }
        }
    }

    /**
     * Replaces the full list in place and rebuilds filteredSymbols by case-insensitive name match
     * against query. An empty query keeps every symbol, because any string contains "". The
     * library then receives copies of the filtered symbols, so the objects it keeps for diffing
     * are separate from the ones the rows bind and the click handlers change.
     */
    fun setSymbols(symbols: List<Symbol>) {
        mSymbols.clear()
        mSymbols.addAll(symbols)
        // A new list: filteredSymbols may be mSymbols itself, which must keep every symbol.
        filteredSymbols = arrayListOf()
        symbols.forEach {
            if (it.name.lowercase().contains(query.lowercase())) filteredSymbols.add(it)
        }
        val result: ArrayList<Symbol> = ArrayList()
        filteredSymbols.forEach {
            result.add(it.copy())
        }
        setDataSet(result)
    }

    /**
     * The filter matches names case-insensitively against the text it is given and leaves query
     * untouched, so a later setSymbols filters by query again. Android runs performFiltering on a
     * worker thread and publishResults on the UI thread, so mSymbols is read and filteredSymbols
     * is written off the UI thread.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val charString = charSequence.toString()
                // An empty string reuses mSymbols itself rather than a copy.
                filteredSymbols = if (charString.isEmpty()) {
                    mSymbols
                } else {
                    val resultList: ArrayList<Symbol> = arrayListOf()
                    for (symbol in mSymbols) {
                        if (symbol.name.lowercase().contains(charString.lowercase())) {
                            resultList.add(symbol)
                        }
                    }
                    resultList
                }
                val filterResults = FilterResults()
                filterResults.values = filteredSymbols
                return filterResults
            }

            override fun publishResults(
                charSequence: CharSequence?,
                filterResults: FilterResults?
            ) {
                if (filterResults != null) {
                    // Unlike setSymbols, this hands the library filteredSymbols itself rather than
                    // copies.
                    filteredSymbols = filterResults.values as ArrayList<Symbol>
                    setDataSet(filteredSymbols)
                }
            }
        }
    }

    /**
     * position indexes filteredSymbols, so it must be a position in the current filtered list. In
     * standard mode every tap is a cell click. In one-click mode, the touch point plus the
     * RecyclerView's on-screen origin gives screen coordinates for the hit test. Buy is checked
     * before sell, and a tap outside both falls back to a cell click.
     */
    fun onClickItem(recyclerView: RecyclerView, position: Int, e: MotionEvent) {
        val symbol = filteredSymbols[position]
        if (!isOneClick) {
            cellClickListener.onCellClickListener(
                symbol, position
            )
        } else {
            // The cast assumes isOneClick has not changed since this holder was created, so that
            // the holder has the one-click layout.
            val holder =
                recyclerView.findViewHolderForAdapterPosition(position) as OneClickViewHolder
            val location = intArrayOf(0, 0)
            recyclerView.getLocationOnScreen(location)
            if (ViewUtils.isViewContains(
                    holder.itemBinding.clBuy, e.x + location[0], e.y + location[1]
                )
            ) {
                oneClickListener.onQuoteOneClicked(
                    symbol, PosType.BUY
                )
            } else if (ViewUtils.isViewContains(
                    holder.itemBinding.clSell, e.x + location[0], e.y + location[1]
                )
            ) {
                oneClickListener.onQuoteOneClicked(
                    symbol, PosType.SELL
                )
            } else {
                cellClickListener.onCellClickListener(
                    symbol, position
                )
            }
        }
    }

}
