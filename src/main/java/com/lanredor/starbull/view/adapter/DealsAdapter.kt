/*
 * Shows a mixed list of open positions, pending orders, their section headers and empty
 * placeholder rows in a RecyclerView, with each row's view type taken from the ordinal of the
 * Trade's itemType. New data arrives through setDeals. It filters the rows by the current query on
 * the symbol name, diffs them against a snapshot of copies (oldTrades) and dispatches the changes,
 * keeping the layout manager's scroll state across the update. getFilter filters the unfiltered
 * trades list the same way, but replaces filteredTrades wholesale. Header rows can check or
 * uncheck every position or order at once and pass the visible list to close or cancel listeners.
 * PositionViewHolder draws either a position or an order cell and copies checkbox changes onto the
 * repository's model objects.
 */
package com.lanredor.starbull.view.adapter

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.DealsItemType
import com.lanredor.starbull.data.global.LimitType
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.databinding.DealsEmptyItemBinding
import com.lanredor.starbull.databinding.OrderHeaderItemBinding
import com.lanredor.starbull.databinding.PositionHeaderItemBinding
import com.lanredor.starbull.databinding.PositionItemBinding
import com.lanredor.starbull.interfaces.DealsItemClickListener
import com.lanredor.starbull.interfaces.OrderHeaderClickListener
import com.lanredor.starbull.interfaces.PositionHeaderClickListener
import com.jay.widget.StickyHeaders

import java.text.DecimalFormat
import java.util.Locale

/**
 * trades is the unfiltered list. setDeals clears and refills it in place, and getFilter reads it.
 * recyclerView is kept so setDeals can save and restore its layout manager state around a diff.
 * The three listeners receive a row click, the close-all action and the cancel-all action.
 */
@Suppress("DEPRECATION")
class DealsAdapter(
    private val trades: ArrayList<Trade> = ArrayList(),

    var recyclerView: RecyclerView,
     private val cellClickListener: DealsItemClickListener,
    private val positionCloseClickListener: PositionHeaderClickListener,
    private val orderCloseClickListener: OrderHeaderClickListener

) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable, StickyHeaders {
    /**
     * Only setDeals reads this value when it filters. getFilter works from its own argument and
     * does not assign it.
     */
    var query = ""
    /**
     * Holds copy() results of the rows last shown. It is the old side of the next DiffUtil pass,
     * kept apart from the live row objects.
     */
    private val oldTrades = ArrayList<Trade>()
    /**
     * At first this is the same list instance as trades, so changes to one appear in the other.
     * This lasts until setDeals builds a new list or a filter result replaces it.
     */
    var filteredTrades = trades

    /**
     * setDeals overwrites this with the index of the last TYPE_ORDER_HEADER row it finds. If no
     * order header is present, the previous value stays.
     */
    var order_header_position = 2


    /**
     * Seeds the diff snapshot so that the first setDeals call has an old list to compare against.
     */
    init {

        for (trade in filteredTrades) {
            oldTrades.add(trade.copy())
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int

    ): RecyclerView.ViewHolder {
        // create a new view
        val holder: RecyclerView.ViewHolder
        // viewType is the DealsItemType ordinal returned by getItemViewType. Each type inflates
        // its own binding and holder.
        if (viewType == DealsItemType.TYPE_ITEM.ordinal) {
            val itemBinding: PositionItemBinding = PositionItemBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ), parent, false
            )
            holder = PositionViewHolder(itemBinding)
        } else if (viewType == DealsItemType.TYPE_POSITION_HEADER.ordinal) {
            val headerBinding: PositionHeaderItemBinding = PositionHeaderItemBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ), parent, false
            )
            holder = PositionHeaderHolder(headerBinding)

        } else if (viewType == DealsItemType.TYPE_ORDER_HEADER.ordinal) {

            val headerBinding: OrderHeaderItemBinding = OrderHeaderItemBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ), parent, false
            )
            holder = OrderHeaderHolder(headerBinding)

        } else if (viewType == DealsItemType.TYPE_EMPTY_ITEM.ordinal) {

            val emptyItemBinding: DealsEmptyItemBinding = DealsEmptyItemBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ), parent, false
            )
            holder = EmptyViewHolder(emptyItemBinding)
        } else {
            // Any ordinal not handled above has no holder, so creation fails at once.
            throw IllegalArgumentException("Invalid view type")
        }

        return holder

    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if (viewHolder is PositionViewHolder) {

            // A single holder type serves both positions and pending orders. bind picks the layout
            // from ticketID and orderId.
            viewHolder.bind(filteredTrades[position])

        } else if (viewHolder is PositionHeaderHolder) {
            // Sets the header's Select all or Unselect all label from its own isChecked flag.
            viewHolder.bind(filteredTrades[position])

            // These listeners capture the position at bind time. notifyDataSetChanged below rebinds
            // every row, so the captured positions are refreshed.
            viewHolder.itemBinding.tvSelect.setOnClickListener {

                // Flips the header's flag and copies the new value onto every row with ticketID >
                // 0. For example, a header that was unchecked becomes checked, and then every
                // position becomes checked too.
                filteredTrades[position].isChecked = !filteredTrades[position].isChecked

                for (trade in filteredTrades) {
                    if (trade.ticketID > 0) {
                        trade.isChecked = filteredTrades[position].isChecked

                    }
                }

                // The header is rebound first so its label changes at once. notifyDataSetChanged
                // then makes every position row re-read isChecked into its checkbox.
                viewHolder.bind(filteredTrades[position])
                notifyDataSetChanged()
            }

            // Passes the whole visible list, including headers and orders, to the listener.
            viewHolder.itemBinding.tvClose.setOnClickListener {
                // close all opened positions
                positionCloseClickListener.onCloseClickListener(filteredTrades);

            }


        } else if (viewHolder is OrderHeaderHolder) {

            // Sets the order header's label from its isChecked flag.
            viewHolder.bind(filteredTrades[position])

            viewHolder.itemBinding.tvSelect.setOnClickListener {
                // Reads the position when the click happens, not when the row was bound. It stops
                // on NO_POSITION, which is returned while the row is not part of the adapter's
                // current layout.
                val position = viewHolder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                filteredTrades[position].isChecked = !filteredTrades[position].isChecked

                for (trade in filteredTrades) {

                    // Only rows with orderId > 0 follow the order header's new flag, so position
                    // rows keep their own state.
                    if (trade.orderId > 0) {
                        trade.isChecked = filteredTrades[position].isChecked
                    }
                }
                viewHolder.bind(filteredTrades[position])
                notifyDataSetChanged()
            }

            // Passes the whole visible list to the listener, which receives headers and positions
            // as well as orders.
            viewHolder.itemBinding.tvClose.setOnClickListener {
                // cancel all orders
                orderCloseClickListener.onOrderCloseClickListener(filteredTrades)

            }


        } else if (viewHolder is EmptyViewHolder) {
            // The empty row binds nothing, but it still reads the Trade at this position.
            viewHolder.bind(filteredTrades[position])
        }


    }


    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = filteredTrades.size


    /**
     * Must return the same ordinals that onCreateViewHolder handles. Otherwise onCreateViewHolder
     * throws.
     */
    override fun getItemViewType(position: Int): Int {

        return filteredTrades.get(position).itemType.ordinal

    }


    /**
     * Builds a new list, so filteredTrades stops sharing an instance with trades. The match is a
     * case-insensitive substring test on symbol1.name using Locale.ROOT. For example, the query
     * "eur" keeps "EURUSD". An empty query keeps every row, because contains("") is true. Header
     * and empty rows are filtered by their symbol1 name as well.
     */
    fun setDeals(trades: List<Trade>) {


        filteredTrades = ArrayList()
        for (trade in trades) {
            if (trade.symbol1.name.lowercase(Locale.ROOT).contains(query.lowercase(Locale.ROOT))) {
                filteredTrades.add(trade)
            }
        }


        // The diff has to be computed before oldTrades is replaced below, because oldTrades is the
        // previous side of the comparison.
        val diff = DiffUtil.calculateDiff(TradeDiffCallback(oldTrades, filteredTrades))

        // Keeps the full, unfiltered input for later getFilter calls.
        this.trades.clear()
        oldTrades.clear()
        this.trades.addAll(trades)

        // copy for filtering purpose
        filteredTrades.forEachIndexed { index: Int, trade: Trade ->
            oldTrades.add(trade.copy())
            // Because the loop keeps overwriting the value, the last order header in the list
            // wins.
            if (trade.itemType == DealsItemType.TYPE_ORDER_HEADER) {

                order_header_position = index
            }

        }


        // The layout manager state is saved before the diff is dispatched and restored afterwards.
        // This keeps the scroll position from jumping when rows are inserted or removed above it.
        recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()
        diff.dispatchUpdatesTo(this)
        recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
    }

    /**
     * Holds the layout manager state only for the duration of one setDeals call.
     */
    private var recyclerViewState: Parcelable? = null

    /**
     * The filter replaces filteredTrades and refreshes the whole list with notifyDataSetChanged,
     * without a diff.
     */
    override fun getFilter(): Filter {

        return object : Filter() {

            /**
             * Filter runs this off the main thread. It reads trades but does not change it.
             */
            override fun performFiltering(charString: CharSequence?): FilterResults {
                val query = charString.toString()

                // An empty query returns the trades instance itself, so after publishing,
                // filteredTrades and trades are the same list again.
                val filtered = if (query.isEmpty()) {
                    trades
                } else {
                    val filteredList = ArrayList<Trade>()
                    for (trade in trades) {

                        // Uses the same case-insensitive Locale.ROOT test on the symbol name as
                        // setDeals.
                        if (trade.symbol1.name.lowercase(Locale.ROOT).contains(query.lowercase(Locale.ROOT))) {
                            filteredList.add(trade)
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charString: CharSequence?, filterResults: FilterResults?) {
                // publishResults runs on the main thread, where the adapter's list may be swapped.
                filteredTrades = filterResults?.values as ArrayList<Trade>
                notifyDataSetChanged()

                // The snapshot is rebuilt from the newly shown rows. This way the next setDeals
                // diff starts from what is actually on screen.
                oldTrades.clear()

                // copy for filtering purpose
                for (trade in filteredTrades) {
                    oldTrades.add(trade.copy())
                }

            }
        }

    }

    /**
     * Returns false for positions past the end of the list instead of throwing.
     */
    override fun isStickyHeader(position: Int): Boolean {

        if (position >= filteredTrades.size) {
            return false
        }

        // Both section header types stay pinned while their section scrolls.
        return filteredTrades.get(position).itemType == DealsItemType.TYPE_POSITION_HEADER
                || filteredTrades.get(position).itemType == DealsItemType.TYPE_ORDER_HEADER
    }

    /**
     * Shows the Select all and Close controls of the positions header.
     */
    class PositionHeaderHolder(val itemBinding: PositionHeaderItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(header: Trade) {

            // Hides both controls when the current server's showCloseItems flag is false. bind
            // never sets them back to visible.
            if (!ServersRepository.currentServer.showCloseItems) {
                // hide selection panel
                itemBinding.tvSelect.visibility = View.GONE
                itemBinding.tvClose.visibility = View.GONE
            }

            // The label offers the opposite of the current state. A checked header shows "unselect
            // all".
            if (header.isChecked)
                itemBinding.tvSelect.text = ATraderApp.appContext.getString(R.string.un_select_all)
            else
                itemBinding.tvSelect.text = ATraderApp.appContext.getString(R.string.select_all)


        }

    }

    /**
     * header for pending orders
     */
    class OrderHeaderHolder(val itemBinding: OrderHeaderItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        /**
         * Unlike the positions header, this one shows its controls whatever the server flag says.
         */
        fun bind(header: Trade) {

            if (header.isChecked)
                itemBinding.tvSelect.text = ATraderApp.appContext.getString(R.string.un_select_all)
            else
                itemBinding.tvSelect.text = ATraderApp.appContext.getString(R.string.select_all)

        }

    }

    /**
     * empty item
     */
    class EmptyViewHolder(val itemBinding: DealsEmptyItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        /**
         * The empty row shows only its static layout.
         */
        fun bind(trade: Trade) {

        }
    }

    /**
     * The holder is inner so it can reach cellClickListener on the adapter.
     */
    @SuppressLint("ClickableViewAccessibility")
    inner class PositionViewHolder(val itemBinding: PositionItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {

        /**
         * This pattern feeds the DecimalFormat that fillPositionCell creates.
         */
        private val moneyFormat = "#,###.00"
        private val decimalFormat = "#.000000";


        /**
         * A row with ticketID > 0 is drawn as a position even if its orderId is also set. It is
         * drawn as an order only when ticketID <= 0 and orderId > 0.
         */
        fun bind(trade: Trade) {

            if (trade.ticketID > 0) {
                // position

                fillPositionCell(trade)

            } else if (trade.orderId > 0) {
                // pending order

                fillOrderCell(trade)


            }



            /**
             * update check box for positions and orders
             */
            itemBinding.cbPosition.setOnCheckedChangeListener(null)
            // The old listener is removed first so that setting isChecked here does not fire it.
            // That listener belongs to the Trade this recycled holder showed before.
            itemBinding.cbPosition.isChecked = trade.isChecked
            // A user toggle updates the row's Trade and then any repository object found by the
            // same ids. These are the pending order and the SL/TP entry found by orderId and the
            // position found by ticketID. Each update happens only if the lookup returns an
            // object.
            itemBinding.cbPosition.setOnCheckedChangeListener { _, isChecked ->
                trade.isChecked = isChecked

                // check on the model object
                val order = TradesRepository.getPendingOrderById(trade.orderId);
                if (order != null) {
                    order.isChecked = isChecked;
                }

                val position = TradesRepository.getPositionById(trade.ticketID);
                if (position != null) {
                    position.isChecked = isChecked;


                }

                var sltpTrade = TradesRepository.getSltpById(trade.orderId)
                if (sltpTrade != null) {
                    sltpTrade.isChecked = isChecked;
                }


            }

            // In night mode the checkbox drawable is wrapped and tinted light blue.
            if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
                val wrappedDrawable: Drawable = DrawableCompat.wrap(itemBinding.cbPosition.buttonDrawable!!)
                DrawableCompat.setTint(wrappedDrawable, ATraderApp.appContext.getColor(R.color.light_blue))
                itemBinding.cbPosition.buttonDrawable = wrappedDrawable
            }

            // referenced symbol is not available
            if (trade.symbol1.referenceCurrencyId != 1) {

                // This runs after the fill methods, so "REF0" replaces the P/L text they set. That
                // happens when the symbol's referenceCurrencyId is not 1 and it has no refSymbol.
                if (trade.symbol1.refSymbol == null) {
                    // no price data
                    itemBinding.tvPl.text = "REF0"
                    itemBinding.tvPl.setTextColor(ATraderApp.appContext.getColor(R.color.color_text));

                }


            }

            // Relabels the commission field when the server counts commission as a premium. The
            // label is not reset in the other case.
            if (ServersRepository.currentServer.commissionAsPremium) {
                itemBinding.labelComm.text = ATraderApp.appContext.getString(R.string.premium)
            }

            // The expanded state is kept on the Trade, so a recycled holder shows the bottom panel
            // as it was for that row.
            if (trade.isExpanded) {

                itemBinding.layoutBottom.visibility = View.VISIBLE
            } else {

                itemBinding.layoutBottom.visibility = View.GONE
            }

            // A long press toggles the bottom panel and records the state on the Trade. Returning
            // true consumes the long press, so the click listener below does not also run.
            itemBinding.root.setOnLongClickListener {
                if (itemBinding.layoutBottom.visibility == View.GONE) {
                    itemBinding.layoutBottom.visibility = View.VISIBLE
                    trade.isExpanded = true

                } else {
                    trade.isExpanded = false
                    itemBinding.layoutBottom.visibility = View.GONE
                }

                true
            }

            // A plain click passes the bound Trade to the adapter's cell listener.
            itemBinding.root.setOnClickListener {



                cellClickListener.onCellClickListener(trade)

            }
        }

        /**
         * Fills a position cell. The title reads as the symbol name plus a comma in the theme's
         * text color, followed by the side and lot amount. The side is blue for a buy and red for
         * a sell.
         */
        fun fillPositionCell(trade: Trade) {

            val symbol: Symbol = trade.symbol1
            var sName = ""
            if (symbol != null) {
                sName = symbol.name + ","
            } else {
                sName = ATraderApp.appContext.getString(R.string.no_privilege)
            }

            var posType = trade.positionType.toString()
            // The precision comes from validLotsLocation. For example, a value of 2 and
            // posOpenAmount 1.5 give "1.50". Locale.US keeps the decimal point a dot.
            var posAmount = String.format(
                Locale.US,
                "%." + AppManager.instance.validLotsLocation + "f",
                trade.posOpenAmount
            )
            var posInfoString = "$posType $posAmount"

            var posColor = ATraderApp.appContext.getColor(R.color.light_blue)
            // Only PosType.SELL turns red. Any other posType keeps the blue color.
            if (trade.posType == PosType.SELL.value) {
                posColor = ATraderApp.appContext.getColor(R.color.color_red_price)
            }

            val title = SpannableStringBuilder()
            val nameText = SpannableString(sName + " ")

            var color = if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false))
                ATraderApp.appContext.getColor(R.color.white)
            else ATraderApp.appContext.getColor(R.color.black)

            // The color span covers only sName and leaves out the trailing space added above.
            nameText.setSpan(
                ForegroundColorSpan(color),
                0,
                sName.length,
                0
            )

            title.append(nameText)
            val infoText = SpannableString(posInfoString)
            infoText.setSpan(
                ForegroundColorSpan(posColor),
                0,
                infoText.length,
                0
            ) // set color
            title.append(infoText)

            // For Arabic, the whole title is aligned to the side opposite the paragraph direction.
            if (AppManager.instance.currentLanguage().equals("ar", true)) {

                title.setSpan(
                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                    0, title.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            itemBinding.tvName.setText(title, TextView.BufferType.SPANNABLE)


            val formatter = DecimalFormat(moneyFormat)

            /**
             * Commission case
             */


            if (trade.commission == 0.0) {

                // A zero commission is formatted as it is. Any other value, inside (-1, 1) or not,
                // is negated before formatting. For example, 2.5 is passed as -2.5.
                itemBinding.tvCommission.text = AppManager.instance
                    .formatMoney(trade.commission, trade.userCurrencyBidPrice)

            } else
                if (trade.commission > -1.0 && trade.commission < 1.0) {

                    itemBinding.tvCommission.text = AppManager.instance
                        .formatMoney(-1 * trade.commission, trade.userCurrencyBidPrice)
                } else

                    itemBinding.tvCommission.text = AppManager.instance
                        .formatMoney(-1 * trade.commission, trade.userCurrencyBidPrice)

            /**
             * P/L Case
             */
            if (trade.pl > -1.0 && trade.pl < 1.0) {


                // Both branches format P/L the same way, with an explicit sign and the
                // user-currency bid price.
                itemBinding.tvPl.text = AppManager.instance
                    .formatMoneyWithSign(trade.pl, trade.userCurrencyBidPrice)


            } else {

                itemBinding.tvPl.text = AppManager.instance
                    .formatMoneyWithSign(trade.pl, trade.userCurrencyBidPrice)
            }

            // Only a strictly positive P/L is blue. Zero and losses are red, so a pl of 0.0 shows
            // in red.
            if (trade.pl > 0) {
                itemBinding.tvPl.setTextColor(ATraderApp.appContext.getColor(R.color.light_blue))

            } else {

                itemBinding.tvPl.setTextColor(ATraderApp.appContext.getColor(R.color.color_red_price))

            }

            // Shows the open price, an arrow, and the current price. A buy uses bidWithSpread and
            // any other type uses askWithSpread, both with the symbol's decimalDigits. For
            // example, 5 digits and posPrice 1.1 give "1.10000".
            itemBinding.tvPrice.text = String.format(
                Locale.US,
                "%." + trade.symbol1.decimalDigits + "f",
                trade.posPrice
            ) + " \u21E2 " + String.format(
                Locale.US, "%." + trade.symbol1.decimalDigits + "f", if (trade.posType == PosType.BUY.value) symbol.bidWithSpread else symbol.askWithSpread
            )

            itemBinding.tvTicket.text = trade.ticketID.toString()
            itemBinding.tvTime.text = trade.posDate
            // SL and TP show their stored strings only when the position has managed orders.
            // Otherwise they show "---".
            if (!trade.mManageOrdersList.isEmpty()) {
                itemBinding.tvSl.text = trade.strSL

            } else {
                itemBinding.tvSl.text = "---"
            }

            if (!trade.mManageOrdersList.isEmpty()) {
                itemBinding.tvTp.text = trade.strTP

            } else {
                itemBinding.tvTp.text = "---"

            }

            // Position rows never show an expiry. Order rows share this layout and may have turned
            // it on.
            itemBinding.tvExpiry.visibility = View.GONE
            // An empty comment hides the row. Otherwise the comment is inserted into the
            // comment_format string.
            if (trade.posComment.isEmpty()) {
                itemBinding.tvComment.visibility = View.GONE
            } else {
                itemBinding.tvComment.visibility = View.VISIBLE

                itemBinding.tvComment.text = String.format(
                    ATraderApp.appContext.getString(R.string.comment_format),
                    trade.posComment
                )
            }

        }

        /**
         * Fills a pending order cell. The title pairs the symbol name with the order type, colored
         * by side. The P/L field holds a live price instead of a profit.
         */
        fun fillOrderCell(order: Trade) {
            val symbol = order.symbol1
            var posColor = ATraderApp.appContext.getColor(R.color.light_blue)

            var sName = ""
            if (symbol != null) {
                sName = symbol.name + ","
            } else {
                sName = ATraderApp.appContext.getString(R.string.no_privilege)
            }

            var orderType: String

            // Order type 5 uses the SL/TP label. Every other type uses the Trade's own
            // stringFromLimitType.
            if (order.orderType == 5) {

                orderType = ATraderApp.appContext.getString(R.string.history_sltp)

            } else {
                orderType = order.stringFromLimitType
            }
            // update sl and tp values
            itemBinding.tvSl.text =
                if (order.SL != 0.0) String.format(Locale.US, "%." + symbol.decimalDigits + "f", order.SL) else "---"
            // A zero SL or TP is shown as "---". Otherwise the value is formatted to the symbol's
            // decimalDigits.
            itemBinding.tvTp.text =
                if (order.TP != 0.0) String.format(Locale.US, "%." + symbol.decimalDigits + "f", order.TP) else "---"


            // adjust (P/L) depending of order type
            if (order.orderType == LimitType.BUY_LIMIT.value || order.orderType == LimitType.BUY_STOP.value) {
                // Buy limit and buy stop orders show the ask with spread, colored from
                // askChangeStatus. Sell limit and sell stop orders below show the bid instead.
                posColor = ATraderApp.appContext.getColor(R.color.light_blue)
                itemBinding.tvPl.text = AppManager.instance
                    .formatPrice(order.symbol1.askWithSpread, symbol)
                itemBinding.tvPl.setTextColor(order.symbol1.getTextColor(order.symbol1.askChangeStatus));

            } else if (order.orderType == LimitType.SELL_LIMIT.value || order.orderType == LimitType.SELL_STOP.value) {
                posColor = ATraderApp.appContext.getColor(R.color.color_red_price)
                itemBinding.tvPl.text = AppManager.instance
                    .formatPrice(order.symbol1.bidWithSpread, symbol)
                itemBinding.tvPl.setTextColor(order.symbol1.getTextColor(order.symbol1.bidChangeStatus));

            } else if (order.posTicketID > 0) {

                // Other order types tied to a position take their price side from that position. A
                // buy position shows the bid and a sell position shows the ask. If no position is
                // found, the P/L text is not set here.
                val position = AppManager.instance.getPositionByTicketId(order.posTicketID)
                if (position != null) {

                    when (position.posType) {
                        PosType.BUY.value -> {
                            posColor = ATraderApp.appContext.getColor(R.color.light_blue)
                            itemBinding.tvPl.text = AppManager.instance
                                .formatPrice(order.symbol1.bidWithSpread, symbol)
                            itemBinding.tvPl.setTextColor(order.symbol1.getTextColor(order.symbol1.bidChangeStatus));

                        }
                        PosType.SELL.value -> {
                            posColor = ATraderApp.appContext.getColor(R.color.color_red_price)
                            itemBinding.tvPl.text = AppManager.instance
                                .formatPrice(order.symbol1.askWithSpread, symbol)
                            itemBinding.tvPl.setTextColor(order.symbol1.getTextColor(order.symbol1.askChangeStatus));

                        }
                    }
                }
            }


            // order commission
            itemBinding.tvCommission.text = "---"

            // Type 5 shows the amount and the position ticket it is attached to. Other orders show
            // the amount and their entry price at the symbol's precision.
            if (order.orderType == 5) {
                itemBinding.tvPrice.text =
                    String.format(
                        Locale.US,
                        "%." + AppManager.instance.validLotsLocation + "f",
                        order.orderAmount
                    ) + " " + ATraderApp.appContext.getString(R.string.order_at_ticketID) + " " + order.posTicketID

            } else {
                itemBinding.tvPrice.text =
                    String.format(
                        Locale.US,
                        "%." + AppManager.instance.validLotsLocation + "f",
                        order.orderAmount
                    ) + " " + ATraderApp.appContext.getString(R.string.trade_at) + " " + String.format(
                        Locale.US,
                        "%." + order.symbol1.decimalDigits + "f",
                        order.orderPrice
                    )
            }

            // Order rows show the order id and order date in the fields that hold the ticket and
            // open time for positions.
            itemBinding.tvTicket.text = order.orderId.toString()
            itemBinding.tvTime.text = order.orderDate

            // Builds the title the same way fillPositionCell does, but the colored part is the
            // order type string.
            val title = SpannableStringBuilder()
            val nameText = SpannableString(sName + " ")

            var color = if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false))
                ATraderApp.appContext.getColor(R.color.white)
            else ATraderApp.appContext.getColor(R.color.black)


            nameText.setSpan(
                ForegroundColorSpan(color),
                0,
                sName.length,
                0
            )

            title.append(nameText)
            val infoText = SpannableString(orderType)
            infoText.setSpan(
                ForegroundColorSpan(posColor),
                0,
                infoText.length,
                0
            ) // set color
            title.append(infoText)

            if (AppManager.instance.currentLanguage().equals("ar", true)) {

                title.setSpan(
                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                    0, title.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            itemBinding.tvName.setText(title, TextView.BufferType.SPANNABLE)


            // Expiry is shown only when the order has an expiry date. It is inserted into the
            // expiry_date_format string.
            if (order.expiryDate.isEmpty()) {
                itemBinding.tvExpiry.visibility = View.GONE
            } else {
                itemBinding.tvExpiry.visibility = View.VISIBLE

                itemBinding.tvExpiry.text = String.format(
                    ATraderApp.appContext.getString(R.string.expiry_date_format),
                    order.expiryDate
                )
            }


            // Same rule as for positions: an empty order comment hides the row.
            if (order.orderComment.isEmpty()) {
                itemBinding.tvComment.visibility = View.GONE
            } else {
                itemBinding.tvComment.visibility = View.VISIBLE
                itemBinding.tvComment.text = String.format(
                    ATraderApp.appContext.getString(R.string.comment_format),
                    order.orderComment
                )
            }
        }
    }
}
