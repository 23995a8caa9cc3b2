package com.lanredor.starbull.view.adapter

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.NetDeal
import com.lanredor.starbull.databinding.NetDealItemBinding
import java.util.Locale

/**
 * One row per net deal: symbol, side, net amount and average price, with the P/L on the right. A
 * long press shows or hides the current price, commission and hedged amount. Row taps are left to
 * the fragment's touch listener, so no click listener is set here.
 */
class NetDealsAdapter(
    private val netDeals: ArrayList<NetDeal> = ArrayList(),
    var recyclerView: RecyclerView
) : RecyclerView.Adapter<NetDealsAdapter.NetDealHolder>(), Filterable {

    var query: String = ""
    var filteredList: ArrayList<NetDeal> = ArrayList(netDeals)
    private var recyclerViewState: Parcelable? = null

    /**
     * Expanded rows are remembered by symbol and side, so they stay open when the net deals are
     * rebuilt on a price update.
     */
    private val expandedKeys = HashSet<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetDealHolder {
        val binding = NetDealItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return NetDealHolder(binding)
    }

    override fun onBindViewHolder(holder: NetDealHolder, position: Int) {
        holder.bind(filteredList[position])
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    fun setDeals(deals: List<NetDeal>) {
        netDeals.clear()
        netDeals.addAll(deals)
        filteredList = matching(query)

        // Keep the scroll position across the full refresh.
        recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()
        notifyDataSetChanged()
        recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
    }

    fun onLongClickItem(recyclerView: RecyclerView, position: Int) {
        if (position < 0 || position >= filteredList.size) return
        val key = keyOf(filteredList[position])
        if (!expandedKeys.remove(key)) {
            expandedKeys.add(key)
        }
        notifyItemChanged(position)
    }

    private fun keyOf(netDeal: NetDeal): String {
        return netDeal.symbolId.toString() + "|" + netDeal.type.name
    }

    /**
     * Case-insensitive match on the symbol name; an empty query keeps every net deal.
     */
    private fun matching(text: String): ArrayList<NetDeal> {
        val list = ArrayList<NetDeal>()
        for (deal in netDeals) {
            val name = deal.symbolName ?: deal.symbol?.name ?: ""
            if (name.lowercase(Locale.ROOT).contains(text.lowercase(Locale.ROOT))) {
                list.add(deal)
            }
        }
        return list
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                filterResults.values = matching(charSequence?.toString() ?: "")
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                filteredList = filterResults?.values as? ArrayList<NetDeal> ?: ArrayList()
                notifyDataSetChanged()
            }
        }
    }

    inner class NetDealHolder(val itemBinding: NetDealItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(netDeal: NetDeal) {
            val context = ATraderApp.appContext
            // "SYM, Buy 1.50 @1.23456", blue for buys and red for sells.
            itemBinding.tvName.text = netDeal.netDealDetail()
            itemBinding.tvName.setTextColor(
                context.getColor(if (netDeal.type == PosType.SELL) R.color.color_red_price else R.color.light_blue)
            )

            val profitLoss = netDeal.profitLoss.toDouble()
            itemBinding.tvPl.text = AppManager.instance
                .formatMoneyWithSign(profitLoss, netDeal.userCurrencyAvgBid.toDouble())
            itemBinding.tvPl.setTextColor(
                context.getColor(if (profitLoss > 0) R.color.light_blue else R.color.color_red_price)
            )

            val digits = netDeal.symbol?.decimalDigits ?: 0
            itemBinding.labelPrice.text = context.getString(R.string.net_current_price)
            itemBinding.tvPrice.text =
                String.format(Locale.US, "%." + digits + "f", netDeal.currenPrice)
            itemBinding.tvCommission.text = AppManager.instance
                .formatMoney(-1 * netDeal.commission.toDouble(), netDeal.userCurrencyAvgBid.toDouble())
            itemBinding.labelHedged.text = context.getString(R.string.net_hedged)
            itemBinding.tvHedged.text = String.format(
                Locale.US, "%." + AppManager.instance.validLotsLocation + "f", netDeal.netHedged
            )

            itemBinding.layoutBottom.visibility =
                if (expandedKeys.contains(keyOf(netDeal))) View.VISIBLE else View.GONE
        }
    }
}
