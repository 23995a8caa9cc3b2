/*
 * Shows a shop catalogue and cart in one RecyclerView, with header, item and empty rows chosen by
 * each SoukItem's itemType. Item prices are live: the adapter observes JedisClient, and on each
 * notification it rewrites the price text of each row that has a slot, using the current ask
 * price. To do that it keeps priceViews, a list indexed like items that holds the on-screen price
 * TextView of a bound row and a detached placeholder otherwise; setData resets it and binding puts
 * each row's view into its slot. Item rows also carry a branch picker and an add button that
 * reports the row position.
 */
package com.lanredor.starbull.view.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.global.SoukItemType
import com.lanredor.starbull.data.model.Branch
import com.lanredor.starbull.data.model.SoukItem
import com.lanredor.starbull.data.repository.BranchRepository
import com.lanredor.starbull.databinding.SoukEmptyItemBinding
import com.lanredor.starbull.databinding.SoukHeaderItemBinding
import com.lanredor.starbull.databinding.SoukItemBinding
import com.lanredor.starbull.interfaces.SoukCartChangeListener
import com.lanredor.starbull.view.ESoukImageActivity
import com.bumptech.glide.Glide
import com.jaredrummler.materialspinner.MaterialSpinner
import java.util.Observable
import java.util.Observer

class ESoukAdapter (
    private var items: ArrayList<SoukItem> = ArrayList(),
    var recyclerView: RecyclerView,
    private val cartChangeListener: SoukCartChangeListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>(), Observer{

    var itemLots = 0.00
    var isOneScript: Boolean = false
    var priceViews: MutableList<TextView> = ArrayList()
    var amountsList: ArrayList<Int>

    init {
        amountsList = ((1..100).toList()) as ArrayList<Int>
        priceViews.clear()
        // Registers for price notifications, which arrive through update.
        JedisClient.addObserver(this)
    }

    /**
     * Called by JedisClient; the work is posted to the RecyclerView so the TextViews are touched
     * on the UI thread. Each price is the item weight times the currency's ask with spread,
     * formatted by the currency, and rows with no slot in priceViews are skipped. The last row is
     * then rebound as well.
     */
    override fun update(obs: Observable?, arg: Any?) { recyclerView.post {
        for ((index, item) in items.withIndex()) {
            if (index < priceViews.size) {
                priceViews[index].text = item.currency.formatPrice(item.itemWeight * item.currency.askWithSpread).toString()
            }
        }
        notifyItemChanged(itemCount -1)
    } }

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    fun setupBranchSpinner(spinner: MaterialSpinner, item: SoukItem) {
        // Sorts the item's branch id list in place. The picker shows branches in BranchRepository
        // order and keeps those whose id the item offers: repository ids 3, 1, 2 named A, B, C
        // with offered ids 2 and 3 give A, C.
        item.availableBranchesId.sort()
        val branchList: MutableList<Branch> = ArrayList()
        for (branch in BranchRepository.getBranchList()){
            if (item.availableBranchesId.contains(branch.id))
                branchList.add(branch)
        }
        var spinnerItem = branchList.map { it.name }
        spinner.setItems(spinnerItem)
        // selectedBranch is an index into the filtered name list, not a branch id. An empty list
        // (no branch loaded or offered yet) has no index to select.
        if (spinnerItem.isNotEmpty()) spinner.selectedIndex = item.selectedBranch
        // The chosen position is kept on the item, so the next bind restores the same selection.
        spinner.setOnItemSelectedListener { view, position, id, _ ->
            item.selectedBranch = position
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var itemVH: RecyclerView.ViewHolder? = null
        // A view type that matches none of the SoukItemType ordinals leaves itemVH null and
        // throws.
        when {
            viewType == SoukItemType.TYPE_HEADER.ordinal -> {
                val itemBinding = SoukHeaderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                itemVH = SoukHeaderItemHolder(itemBinding)
            }
            viewType == SoukItemType.TYPE_CATALOGUE.ordinal -> {
                val itemBinding = SoukItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                itemVH = SoukItemHolder(itemBinding)
            }
            viewType == SoukItemType.TYPE_EMPTY_ITEM.ordinal -> {
                val itemBinding = SoukEmptyItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                itemVH = SoukEmptyItemHolder(itemBinding)
            }
        }
        return itemVH ?: throw IllegalArgumentException("Invalid view type")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ESoukAdapter.SoukHeaderItemHolder) {
            // The header at position 0 is labelled as the catalogue; a header anywhere else is
            // labelled as the cart.
            if (position == 0){
                holder.bind(false)
            }
            else {
                holder.bind(true)
            }
        }
        else if (holder is ESoukAdapter.SoukItemHolder) {
            holder.bind(items[position], position)
            holder.itemBinding.btnAdd.setOnClickListener {
                // Reports the position captured at bind time, not the holder's current adapter
                // position.
                cartChangeListener.onAddItem(position)
            }
            priceViews[position] = holder.itemBinding.tvPrice
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int) : Int {
        return items[position].itemType.ordinal
    }

    fun setData(list: List<SoukItem>) {
        items.clear()
        items.addAll(list)
        priceViews.clear()
        // One detached placeholder per item, so update can write to any index before or without a
        // bound row.
        priceViews = MutableList(items.size){ TextView(ATraderApp.appContext) }
        notifyDataSetChanged()
        // SoukItemHolder.bind reads this to decide whether to show the currency; it is set after
        // notifyDataSetChanged, which only requests the rebind.
        isOneScript = oneScript()
    }

    /**
     * True only when exactly one distinct positive currencyId occurs; ids of zero or below are
     * ignored. Ids 0, 5, 5 give true, ids 5 and 7 give false, and a list with no positive id gives
     * false.
     */
    fun oneScript() : Boolean {
        val scripts = ArrayList<Int>()
        for (item in items) {
            if (item.currencyId > 0 && !scripts.contains(item.currencyId))
                scripts.add(item.currencyId)
        }
        return (scripts.size == 1)
    }

    inner class SoukItemHolder(val itemBinding: SoukItemBinding):
        RecyclerView.ViewHolder(itemBinding.root) {

        @SuppressLint("UseCompatLoadingForDrawables", "SetTextI18n")
        fun bind(item: SoukItem, position: Int) {
            itemBinding.tvName.text = item.itemName
            itemBinding.tvDesc.text = item.itemDescription
            itemBinding.tvMaking.text = item.itemMakingCharges.toString()
            itemBinding.tvPremium.text = item.itemPremium.toString()
            itemBinding.tvWeight.text = item.itemWeight.toString()
            itemBinding.tvVat.text = item.itemVAT.toString()
            itemBinding.tvDelivery.text = item.itemDeliveryCharges.toString()
            itemBinding.tvScript.text = item.currency.name
            itemBinding.tvPrice.text = item.currency.formatPrice(item.itemWeight * item.currency.askWithSpread)
            // The thumbnail loads asynchronously through Glide; tapping it opens
            // ESoukImageActivity with the image URL under the "imgURL" extra, started from
            // ATraderApp.mainActivity.
            Glide.with(itemBinding.imgThumb.context).load(item.itemImageURL).into(itemBinding.imgThumb)
            itemBinding.imgThumb.setOnClickListener {
                val intent = Intent(ATraderApp.appContext, ESoukImageActivity::class.java)
                intent.putExtra("imgURL", item.itemImageURL)
                ATraderApp.mainActivity.startActivity(intent)
            }
            setupBranchSpinner(itemBinding.spBranch, item)
            // A reused holder leaves its view in the slot of the row it showed before.
            val oldSlot = priceViews.indexOf(itemBinding.tvPrice)
            // Putting a placeholder in the old slot stops later price updates for the previous row
            // from overwriting this row's price.
            if (oldSlot >= 0) priceViews[oldSlot] = TextView(ATraderApp.appContext)
            priceViews[position] = itemBinding.tvPrice

            // A negative premium takes the discount label, and its value is shown with its minus
            // sign.
            if (item.itemPremium < 0){
                itemBinding.labelPremium.text = ATraderApp.appContext.getString(R.string.label_discount)
            }
            else {
                itemBinding.labelPremium.text = ATraderApp.appContext.getString(R.string.label_premium)
            }

            // Every visibility is set in both branches because holders are reused, and a view
            // hidden for one row would otherwise stay hidden for the next. A zero charge uses
            // INVISIBLE, so the views keep their space in the layout.
            if (item.itemMakingCharges == 0.0) {
                itemBinding.labelMaking.visibility = View.INVISIBLE
                itemBinding.tvMaking.visibility = View.INVISIBLE
            }                else {
                itemBinding.labelMaking.visibility = View.VISIBLE
                itemBinding.tvMaking.visibility = View.VISIBLE
            }

            if (item.itemPremium == 0.0) {
                itemBinding.labelPremium.visibility = View.INVISIBLE
                itemBinding.tvPremium.visibility = View.INVISIBLE
            }                else {
                itemBinding.labelPremium.visibility = View.VISIBLE
                itemBinding.tvPremium.visibility = View.VISIBLE
            }

            if (item.itemDeliveryCharges == 0.0) {
                itemBinding.labelDelivery.visibility = View.INVISIBLE
                itemBinding.tvDelivery.visibility = View.INVISIBLE
            }                else {
                itemBinding.labelDelivery.visibility = View.VISIBLE
                itemBinding.tvDelivery.visibility = View.VISIBLE
            }

            if (item.itemVAT == 0.0) {
                itemBinding.labelVat.visibility = View.INVISIBLE
                itemBinding.tvVat.visibility = View.INVISIBLE
            }                else {
                itemBinding.labelVat.visibility = View.VISIBLE
                itemBinding.tvVat.visibility = View.VISIBLE
            }

            // With a single currency in the list the currency name is left out, and GONE also
            // gives up the views' space.
            if (isOneScript) {
                itemBinding.labelScript.visibility = View.GONE
                itemBinding.tvScript.visibility = View.GONE
            }
            else {
                itemBinding.labelScript.visibility = View.VISIBLE
                itemBinding.tvScript.visibility = View.VISIBLE
            }
        }
    }

    inner class SoukHeaderItemHolder(val itemBinding: SoukHeaderItemBinding):
        RecyclerView.ViewHolder(itemBinding.root) {
        /**
         * isCart is false only for the header at position 0, as decided in onBindViewHolder.
         */
        fun bind(isCart: Boolean) {
            if (isCart)
                itemBinding.tvHeader.text = ATraderApp.appContext.getString(R.string.cart)
            else
                itemBinding.tvHeader.text = ATraderApp.appContext.getString(R.string.catalogue)
        }

    }

    inner class SoukEmptyItemHolder(val itemBinding: SoukEmptyItemBinding):
        RecyclerView.ViewHolder(itemBinding.root)
}
