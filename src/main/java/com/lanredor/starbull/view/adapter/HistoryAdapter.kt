/*
 * Shows a list of account history records followed by one summary footer row, and lets the list be
 * narrowed by instrument name. The full list lives in histories and the shown list in
 * historyFilterList. Item count, view type and binding all read historyFilterList, with the footer
 * always at the last position. Each record row is laid out by HistoryItemViewHolder according to
 * its history type and the current server's commissionAsPremium flag. The footer row's
 * HistorySummaryViewHolder totals money, profit and commission over the whole shown list, so a new
 * filter result also changes the totals.
 */
package com.lanredor.starbull.view.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp.Companion.appContext
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.HistoryType
import com.lanredor.starbull.data.model.History
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.databinding.HistoryItemBinding
import com.lanredor.starbull.databinding.HistorySummaryBinding
import java.math.BigDecimal
import java.util.Locale

/**
 * histories is the list that setData refills and that the filter searches; historyFilterList is
 * the list that positions and the footer totals are based on.
 */
class HistoryAdapter(private val histories: ArrayList<History> = arrayListOf()) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Filterable {

    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_FOOTER = 1
    }

    /**
     * Holds the rows that are currently shown; publishResults replaces it with a new list, and the
     * footer sums exactly this list.
     */
    private var historyFilterList = ArrayList<History>()

    init {
        // This assigns the same list object, not a copy, so setData's in-place clear and addAll
        // are seen here until a filter publishes a separate list.
        historyFilterList = histories
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> {
                val binding = HistoryItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                HistoryItemViewHolder(binding)
            }

            TYPE_FOOTER -> {
                val binding = HistorySummaryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                HistorySummaryViewHolder(binding)
            }

            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    /**
     * One extra slot is kept for the footer, so 3 shown records give a count of 4, and an empty
     * list still shows the footer alone.
     */
    override fun getItemCount(): Int {
        return historyFilterList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The footer sits at index size: with 3 records, positions 0 to 2 are items and position 3
        // is the footer.
        return if (position == historyFilterList.size) {
            TYPE_FOOTER
        } else {
            TYPE_ITEM
        }
    }

    /**
     * The holder's type decides the branch; the footer receives the entire shown list instead of a
     * single record, so it can total it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HistoryItemViewHolder) {
            val history = historyFilterList[position]
            holder.bind(history)
        } else if (holder is HistorySummaryViewHolder) {
            holder.bind(historyFilterList)
        }
    }

    /**
     * The list passed to the constructor is edited in place rather than replaced, and then every
     * row, the footer included, is rebound.
     */
    fun setData(list: List<History>) {
        histories.clear()
        histories.addAll(list)
        notifyDataSetChanged()
    }

    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults? {
            val charString = constraint.toString()
            // An empty query gives back the full histories list itself, not a copy.
            val filtered = if (charString.isEmpty()) {
                histories
            } else {
                val filteredList = arrayListOf<History>()
                for (history in histories) {
                    // Matching ignores case and checks for a substring of currencyName, so the
                    // query "eur" keeps both "EURUSD" and "GBPEUR".
                    if (history.currencyName.lowercase(Locale.ROOT).contains(charString.lowercase(Locale.ROOT))) {
                        filteredList.add(history)
                    }
                }
                filteredList
            }
            return FilterResults().apply { values = filtered }
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // The cast assumes performFiltering always returns an ArrayList; after the swap, all
            // rows and the footer totals are redrawn.
            historyFilterList = results?.values as ArrayList<History>
            notifyDataSetChanged()
        }
    }

    /**
     * Binds one history record into a row. Reused holders carry old text, so fields that only some
     * types fill are reset before the type branches run.
     */
    class HistoryItemViewHolder(private val itemBinding: HistoryItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(history: History) {
            itemBinding.clParent.isLongClickable = true
            // A long press shows or hides the bottom detail layout and writes the new state to
            // history.isExpanded, so it survives when the row is recycled and bound again.
            itemBinding.clParent.setOnLongClickListener {
                if (itemBinding.layoutBottom.visibility == View.GONE) {
                    itemBinding.layoutBottom.visibility = View.VISIBLE
                    history.isExpanded = true
                } else {
                    itemBinding.layoutBottom.visibility = View.GONE
                    history.isExpanded = false
                }
                return@setOnLongClickListener true
            }

            // On premium-style servers the commission label reads as premium; nothing else about
            // the value changes here.
            if (ServersRepository.currentServer.commissionAsPremium) {
                itemBinding.labelComm.text = appContext.getString(R.string.premium_label)
            } else {
                itemBinding.labelComm.text = appContext.getString(R.string.label_comm)
            }

            // These placeholders are set first because only some history types below overwrite SL
            // and TP.
            itemBinding.tvSl.text = "---"
            itemBinding.tvTp.text = "---"

            // Records without an open date show a single time and a plain ticket id. Records with
            // one show labelled open and close times and the linked position id, e.g. "105
            // (L-#98)".
            if (history.openDate.isEmpty()) {
                itemBinding.tvOpenTime.text = ""
                itemBinding.tvTime.text = history.dateTime
                itemBinding.tvTicket.text = history.id.toString()
                itemBinding.tvCommission.text = history.commission_
            } else {
                itemBinding.tvOpenTime.text = String.format("%s: %s", appContext.getString(R.string.open_time_string), history.openDate)
                itemBinding.tvTime.text = String.format("%s: %s", appContext.getString(R.string.close_time_string), history.dateTime)
                itemBinding.tvTicket.text = history.id.toString() + " (L-#" + history.openPositionId + ")"


                // Both non-zero shows "closing (O: opening)". When only one is non-zero, that one
                // is shown alone.
                if (history.commission.toDouble() != 0.0 && history.openPositionCommission.toDouble() != 0.0) {
                    itemBinding.tvCommission.text = "${history.commission_} (O: ${history.openPositionCommission_})"
                } else if (history.commission.toDouble() == 0.0 && history.openPositionCommission.toDouble() != 0.0) {
                    itemBinding.tvCommission.text = history.openPositionCommission_
                } else if (history.commission.toDouble() != 0.0 && history.openPositionCommission.toDouble() == 0.0) {
                    itemBinding.tvCommission.text = history.commission_
                } else if (history.commission.toDouble() == -0.0) {
                    itemBinding.tvCommission.text = "0.00"
                } else {
                    itemBinding.tvCommission.text = history.commission_
                }
            }

            itemBinding.tvComment.text = String.format("%s: %s", appContext.getString(R.string.history_comment), history.comment)
            // The comment row is hidden when there is no comment, but its text is still set above
            // with an empty value.
            if (history.comment.isEmpty()) {
                itemBinding.tvComment.visibility = View.GONE
            } else {
                itemBinding.tvComment.visibility = View.VISIBLE
            }

            val validLots = AppManager.instance.getValidLotsLocation()
            // validLots sets the number of decimals for lot sizes; with 2, an amount of 0.1
            // becomes "0.10". Locale.US keeps the dot as the decimal separator.
            val amountTitle = String.format(Locale.US, "%.${validLots}f", history.amount)

            // An open record shows "opened/closed" amounts and the open price in the SL slot, and
            // leaves P/L empty.
            if (history.historyType == HistoryType.OPEN.value) {
                val closeAmount = String.format(Locale.US, "%.${validLots}f", history.closeAmount)
                val amounts = "$amountTitle/$closeAmount"

                val typeName = if (history.type.equals("Buy", true)) {
                    appContext.getString(R.string.buy)
                } else {
                    appContext.getString(R.string.sell)
                }

                itemBinding.tvName.text = history.currencyName + ", " + appContext.getString(R.string.type_new) + " " + typeName + " " + amounts
                itemBinding.tvSl.text = history.openPrice_
                itemBinding.tvPl.text = ""

                // A comment containing "transfer" in any case replaces the whole name with a
                // transfer label and only the opened amount.
                if (history.comment.contains("transfer", true)) {
                    itemBinding.tvName.text = history.currencyName + ", " + appContext.getString(R.string.transfer) + " " + amountTitle
                }
            } else if (history.historyType == HistoryType.CLOSE.value) {

                // On premium servers the displayed profit adds both commission strings, skipping
                // "---". For example, a close profit of 10.0 with commissions of -1.5 and -1.5
                // shows 7.0.
                var profit = history.closeProfit
                if (ServersRepository.currentServer.commissionAsPremium) {
                    if (!history.openPositionCommission_.equals("---", true)) {
                        profit += history.openPositionCommission_.toDouble()

                    }

                    if (!history.commission_.equals("---", true)) {
                        profit += history.commission_.toDouble()
                    }
                }

                val closeAmount = String.format(Locale.US, "%.${validLots}f", history.closeAmount)
                // Money is formatted through AppManager using the record's userCurrencyBidPrice,
                // not with a local format.
                itemBinding.tvPl.text = AppManager.instance.formatHistoryMoney(BigDecimal(profit), history.userCurrencyBidPrice)

                val typeName = if (history.type.equals("Buy", true)) {
                    appContext.getString(R.string.buy)
                } else {
                    appContext.getString(R.string.sell)
                }

                itemBinding.tvName.text = "${history.currencyName}, ${appContext.getString(R.string.type_close)} $typeName $closeAmount"

                itemBinding.tvSl.text = history.openPrice_
                itemBinding.tvTp.text = history.closePrice_

                if (history.comment.contains("transfer", true)) {
                    itemBinding.tvName.text = "${history.currencyName}, ${appContext.getString(R.string.transfer)} $closeAmount"
                }
            } else if (history.historyType == HistoryType.MONEY.value) {
                // Deposits and other money movements show their amount as P/L; withdrawals and
                // credit-outs are negated further down.
                itemBinding.tvPl.text = AppManager.instance.formatHistoryMoney(BigDecimal(history.amount), history.userCurrencyBidPrice)

                var typeName = ""
                // Matching here is exact and case-sensitive; a type not listed leaves typeName as
                // an empty string.
                when (history.type) {
                    "Deposit" -> typeName = appContext.getString(R.string.history_deposit)
                    "Withdrawal" -> typeName = appContext.getString(R.string.history_withdrawal)
                    "Credit" -> typeName = appContext.getString(R.string.history_credit)
                    "CreditIn" -> typeName = appContext.getString(R.string.history_credit_in)
                    "CreditOut" -> typeName = appContext.getString(R.string.history_credit_out)
                    "Adjustment" -> typeName = appContext.getString(R.string.history_adjustment)
                }

                if (history.comment.contains("transfer", true)) {
                    typeName = String.format("%s (%s)", typeName, appContext.getString(R.string.transfer))
                }
                itemBinding.tvName.text = typeName

                // These case-insensitive checks run after the transfer suffix, so CreditIn and
                // CreditOut names lose any "(transfer)" added above.
                if (history.type.equals("CreditIn", true)) {
                    itemBinding.tvName.text = appContext.getString(R.string.history_credit_in)
                } else if (history.type.equals("CreditOut", true)) {
                    itemBinding.tvName.text = appContext.getString(R.string.history_credit_out)
                    itemBinding.tvPl.text = AppManager.instance.formatHistoryMoney(BigDecimal(history.amount * -1.0), history.userCurrencyBidPrice)
                } else if (history.type.equals("Withdrawal", true)) {
                    itemBinding.tvPl.text = AppManager.instance.formatHistoryMoney(BigDecimal(history.amount * -1.0), history.userCurrencyBidPrice)
                }

                // Premium servers rename deposit, withdrawal, credit in and credit out as advance,
                // refund, trust in and trust out. These overwrite every earlier name, including
                // transfer labels.
                if (ServersRepository.currentServer.commissionAsPremium) {
                    if (history.type.equals("Deposit", true)) {
                        itemBinding.tvName.text = appContext.getString(R.string.history_advance)
                    }
                    if (history.type.equals("Withdrawal", true)) {
                        itemBinding.tvName.text = appContext.getString(R.string.history_refund)
                    }

                    if (history.type.equals("CreditIn", true)) {
                        itemBinding.tvName.text = appContext.getString(R.string.history_trust_in)
                    }

                    if (history.type.equals("CreditOut", true)) {
                        itemBinding.tvName.text = appContext.getString(R.string.history_trust_out)
                    }
                }
            } else if (history.historyType == HistoryType.ENTRY.value || history.historyType == HistoryType.SLTP.value) {
                // Pending-order and SL/TP records show a stop or target only when it is above
                // zero; otherwise they show "---".
                if (history.orderSLPrice > 0.0) {
                    itemBinding.tvSl.text = history.orderSLPrice_
                } else {
                    itemBinding.tvSl.text = "---"
                }

                if (history.orderTPPrice > 0.0) {
                    itemBinding.tvTp.text = history.orderTpPrice
                } else {
                    itemBinding.tvTp.text = "---"
                }

                if (history.historyType == HistoryType.ENTRY.value) {
                    // An unknown order type leaves an empty name, giving e.g. "EURUSD,  0.10
                    // @1.1000".
                    val typeName = when (history.type) {
                        "Sell Stop" -> appContext.getString(R.string.trade_sell_stop)
                        "Buy Stop" -> appContext.getString(R.string.trade_buy_stop)
                        "Sell Limit" -> appContext.getString(R.string.trade_sell_limit)
                        "Buy Limit" -> appContext.getString(R.string.trade_buy_limit)
                        else -> ""
                    }
                    itemBinding.tvName.text = "${history.currencyName}, $typeName $amountTitle @${history.openPrice_}"
                } else {
                    val typeName = appContext.getString(R.string.history_sltp)
                    itemBinding.tvName.text = "${history.currencyName}, $typeName $amountTitle"
                }

                itemBinding.tvPl.text = ""
                // A deleted order shows filled or cancelled, depending on whether its comment
                // mentions "filled". Otherwise P/L stays empty.
                if (history.deleted) {
                    if (history.comment.lowercase(Locale.getDefault()).contains("filled")) {
                        itemBinding.tvPl.text = appContext.getString(R.string.history_plDesc_filled)
                    } else {
                        itemBinding.tvPl.text = appContext.getString(R.string.history_PLDesk_cancelled)
                    }
                }
            }

            // Only Arabic forces right alignment. Other languages keep whatever gravity the view
            // already had, which a recycled holder may have kept from before.
            if (AppManager.instance.currentLanguage().equals("ar", true)) {
                itemBinding.tvName.gravity = Gravity.RIGHT
            }

            // The stored expansion state is applied last, so a recycled holder never shows another
            // record's expanded details.
            if (history.isExpanded) {
                itemBinding.layoutBottom.visibility = View.VISIBLE
            } else {
                itemBinding.layoutBottom.visibility = View.GONE
            }
        }
    }

    /**
     * Totals the shown list into credit, deposit, withdrawal, profit and commission, and sets the
     * footer labels to match the server mode.
     */
    class HistorySummaryViewHolder(private val itemBinding: HistorySummaryBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(historyList: List<History>) {
            try {
                FSRepository.mFs

                var profit = 0.0
                var credit = 0.0
                var deposit = 0.0
                var withdrawal = 0.0
                var commission = 0.0

                // CLOSE records add their profit. MONEY records are sorted by type: Adjustment
                // counts as a deposit, and CreditOut is subtracted from credit.
                for (history in historyList) {

                    when (history.historyType) {
                        HistoryType.CLOSE.value -> {
                            profit += history.closeProfit
                        }

                        HistoryType.MONEY.value -> {
                            if (history.type.equals("Deposit", true)) {
                                deposit += history.amount
                            } else if (history.type.equals("Withdrawal", true)) {
                                withdrawal += history.amount
                            } else if (history.type.equals("Adjustment", true)) {
                                deposit += history.amount
                            } else if (history.type.equals("CreditIn", true)) {
                                credit += history.amount
                            } else if (history.type.equals("CreditOut", true)) {
                                credit -= history.amount
                            }
                        }
                    }

                    // The closing commission of any record is counted. On premium servers it also
                    // reduces or raises profit, matching the per-row profit shown for closes.
                    if (history.commission.toDouble() != 0.0) {
                        commission += history.commission_.toDouble()
                        if (ServersRepository.currentServer.commissionAsPremium) {
                            profit += history.commission_.toDouble()
                        }
                    }

                    if (history.openPositionCommission.toDouble() != 0.0) {
                        val existingTID = historyList.firstOrNull {
                            it.id == history.openPositionId
                        }

                        // The opening commission counts here only when the opening trade isn't listed itself
                        if (existingTID == null) {
                            commission += history.openPositionCommission_.toDouble()
                            if (ServersRepository.currentServer.commissionAsPremium) {
                                profit += history.openPositionCommission_.toDouble()
                            }
                        }
                    }
                }

                // Every total is shown with two decimals, comma grouping and a width of 12; 1234.5
                // becomes "    1,234.50".
                itemBinding.tvCredit.text = String.format(Locale.US, "%,12.2f", BigDecimal(credit))
                itemBinding.tvDeposit.text = String.format(Locale.US, "%,12.2f", BigDecimal(deposit))
                // Withdrawals are summed as stored and negated only for display, so 100 and 50
                // show as "     -150.00".
                itemBinding.tvWithdrawal.text = String.format(Locale.US, "%,12.2f", BigDecimal(withdrawal * -1))
                itemBinding.tvProfit.text = String.format(Locale.US, "%,12.2f", BigDecimal(profit))
                itemBinding.tvCommission.text = String.format(Locale.US, "%,12.2f", BigDecimal(commission))

                // The commission block is only ever hidden here, never shown again, so the
                // layout's default visibility is what non-hiding servers see.
                if (ServersRepository.currentServer.hideTotalCommissions) {
                    itemBinding.clCommission.visibility = View.GONE
                }

                // These premium labels are overwritten by setLabelCurrency whenever the user has a
                // currency sign.
                if (ServersRepository.currentServer.commissionAsPremium) {
                    itemBinding.lblCredit.text = appContext.getString(R.string.summary_trust)
                    itemBinding.lblDeposit.text = appContext.getString(R.string.summary_advance)
                    itemBinding.lblWithdrawal.text = appContext.getString(R.string.summary_refund)
                    itemBinding.lblCommission.text = appContext.getString(R.string.premium_full)
                }

                setLabelCurrency()
            } catch (e: Exception) {
                e.printStackTrace()
                itemBinding.tvCredit.text = appContext.getString(R.string.ticket_id)
                itemBinding.tvDeposit.text = appContext.getString(R.string.ticket_id)
                itemBinding.tvWithdrawal.text = appContext.getString(R.string.ticket_id)
                itemBinding.tvCommission.text = appContext.getString(R.string.ticket_id)
                itemBinding.tvProfit.text = appContext.getString(R.string.ticket_id)
            }
        }

        /**
         * Runs only when the current user has a non-empty currency sign, and rebuilds all five
         * labels in the format "title + sign". Premium servers get the trust, advance, refund and
         * premium titles.
         */
        fun setLabelCurrency() {
            val currentUser: User = AppManager.instance.currentUser()

            if (currentUser.currencySign.isNotEmpty()) {

                if (ServersRepository.currentServer.commissionAsPremium) {
                    itemBinding.lblProfit.text = labelWithSign(appContext.getString(R.string.history_profit), currentUser.currencySign)
                    itemBinding.lblCredit.text = labelWithSign(appContext.getString(R.string.history_trust), currentUser.currencySign)
                    itemBinding.lblDeposit.text = labelWithSign(appContext.getString(R.string.history_advance), currentUser.currencySign)
                    itemBinding.lblWithdrawal.text = labelWithSign(appContext.getString(R.string.history_refund), currentUser.currencySign)
                    itemBinding.lblCommission.text = labelWithSign(appContext.getString(R.string.history_premium), currentUser.currencySign)
                } else {
                    itemBinding.lblProfit.text = labelWithSign(appContext.getString(R.string.history_profit), currentUser.currencySign)
                    itemBinding.lblCredit.text = labelWithSign(appContext.getString(R.string.history_credit), currentUser.currencySign)
                    itemBinding.lblDeposit.text = labelWithSign(appContext.getString(R.string.history_deposit), currentUser.currencySign)
                    itemBinding.lblWithdrawal.text = labelWithSign(appContext.getString(R.string.history_withdrawal), currentUser.currencySign)
                    itemBinding.lblCommission.text = labelWithSign(appContext.getString(R.string.history_commission), currentUser.currencySign)
                }
            }
        }

        /**
         * The format string comes from resources and receives the title first and the sign second.
         */
        private fun labelWithSign(title: String, currencySign: String): String {
            return String.format(appContext.getString(R.string.currency_sign_format), title, currencySign)
        }
    }
}
