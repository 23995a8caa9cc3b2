/*
 * Drives a RecyclerView that mixes header, catalogue, cart, summary and empty rows from one
 * SoukItem list, choosing each row's holder from its itemType ordinal. Item prices are the
 * currency's askWithSpread times itemWeight. Each bound price TextView is kept in priceViews by
 * row position, so that on each JedisClient notification, received through the Observer interface,
 * the adapter can rewrite the prices in place and rebind the last row. The summary holder totals
 * the cart rows into goods value, open-deal cost and charges with VAT, and indexPayment switches
 * both its formula and which fields it shows. Binds write priceViews by index, so it must already
 * hold one entry per item, which setData provides, and spinner callbacks write branch and count
 * choices straight back into the SoukItem objects.
 */
package com.lanredor.starbull.view.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.SoukItemType
import com.lanredor.starbull.data.model.SoukItem
import com.lanredor.starbull.data.repository.BranchRepository
import com.lanredor.starbull.databinding.SoukCartItemBinding
import com.lanredor.starbull.databinding.SoukEmptyItemBinding
import com.lanredor.starbull.databinding.SoukHeaderItemBinding
import com.lanredor.starbull.databinding.SoukItemBinding
import com.lanredor.starbull.databinding.SoukSummaryBinding
import com.lanredor.starbull.interfaces.SoukCartChangeListener
import com.lanredor.starbull.view.ESoukImageActivity
import com.bumptech.glide.Glide
import com.jaredrummler.materialspinner.MaterialSpinner
import java.util.Observable
import java.util.Observer

/**
 * The items list passed in is the one setData clears and refills, so a caller that keeps a
 * reference to it sees those changes.
 */
class ESoukCartAdapter(
    private  var items: ArrayList<SoukItem> = arrayListOf(),
    var recyclerView: RecyclerView,
    private val cartChangeListener: SoukCartChangeListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Observer {

    /**
     * Scratch value shared by the summary bind and getOpenDealAmount: bind sets it to a cart row's
     * count times weight, and getOpenDealAmount consumes it as positions cover it, so it only has
     * meaning during one pass of the summary loop.
     */
    var itemLots=0.0
    /**
     * Set by setData from oneScript(); when true, rows hide their script label and name.
     */
    var isOneScript=false
    /**
     * Payment mode read by the binds. With 0 the grand total adds goods value to charges and the
     * goods block is shown; with 1 cart row prices are hidden, open-deal cost is counted per item
     * and the grand total is the charges alone. A new value only shows after the rows are rebound.
     */
    var indexPayment = 0
    /**
     * Indexed like items: each slot holds the price view of the row at that position, or a
     * detached placeholder TextView. This lets update() write every slot below its size without
     * knowing which rows are on screen.
     */
    var priceViews: MutableList<TextView> = mutableListOf()
    /**
     * Choices 1 to 100 for the amount spinner; index i stands for count i + 1.
     */
    var amountsList= arrayListOf<Int>(*(1..100).toList().toTypedArray())
    init {
        priceViews.clear()
        // From here on, each JedisClient notification reaches update().
        JedisClient.addObserver(this)
    }

    /**
     * Posted to the RecyclerView so that the view writes run on the UI thread. For each item it
     * formats a fresh price from the current askWithSpread into whatever view sits in that slot. A
     * placeholder slot takes the text without showing it.
     */
    override fun update(obs: Observable?, arg: Any?) { recyclerView.post {
        items.forEachIndexed { index, item->

            if (index< priceViews.size) {
                // Live updates use askWithSpread, the same price bind fills the view from.
                priceViews[index].text=item.currency.formatPrice(item.currency.askWithSpread*item.itemWeight)
            }


        }
        // Only the last position is rebound; when that row is the summary, its totals are
        // recomputed with the new prices. The other rows get only the price text written above.
        notifyItemChanged(items.size-1)
    } }

    /**
     * Sorts the item's availableBranchesId in place, then lists the names of the repository
     * branches whose id is in it, in repository order. selectedBranch is an index into that
     * filtered list, not a branch id: with branches A(1), B(2), C(3) and ids [3,1], the names are
     * [A, C] and selectedBranch 1 means C.
     */
    fun setupBranchSpinner(spinner: MaterialSpinner, item: SoukItem) {
        item.availableBranchesId.sort()

        spinner.run {
            val names=BranchRepository.getBranchList().filter { item.availableBranchesId.contains(it.id)}.map { it.name }
            setItems(names)
            // An empty list (no branch loaded or offered yet) has no index to select.
            if (names.isNotEmpty()) selectedIndex=item.selectedBranch
            setOnItemSelectedListener { _, index, _, _ ->

                item.selectedBranch = index
            }
        }
    }
    /**
     * Maps itemCount to the spinner's zero-based index and back: count 3 selects index 2, and
     * picking index 4 stores count 5. itemCount is expected to lie in 1..100, the range of
     * amountsList.
     */
    fun setupAmountSpinner(spinner: MaterialSpinner, item: SoukItem) {


        spinner.run {
            setItems(amountsList)
            selectedIndex=item.itemCount-1
            setOnItemSelectedListener { _, index, _, _ ->

                item.itemCount= index+1
            }
        }
    }
    /**
     * Inverse of getItemViewType: each SoukItemType ordinal picks its binding and holder, and any
     * other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            SoukItemType.TYPE_HEADER.ordinal -> {
                val binding = SoukHeaderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SoukHeaderItemHolder(binding)
            }
            SoukItemType.TYPE_CATALOGUE.ordinal -> {
                val binding = SoukItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SoukItemHolder(binding)
            }
            SoukItemType.TYPE_CART.ordinal -> {
                val binding = SoukCartItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SoukCartItemHolder(binding)
            }
            SoukItemType.TYPE_SUMMARY.ordinal -> {
                val binding = SoukSummaryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SoukSummaryItemHolder(binding)
            }
            SoukItemType.TYPE_EMPTY_ITEM.ordinal -> {
                val binding = SoukEmptyItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SoukEmptyItemHolder(binding)
            }
            else -> {
                throw IllegalArgumentException("Invalid view type")
            }

        }
    }

    /**
     * Dispatches on holder class rather than view type. The header always shows the cart title,
     * and empty rows get no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SoukHeaderItemHolder -> {
                holder.bind(true)
            }
            is SoukCartItemHolder -> {
                val item = items[position]
                holder.bind(item,position)
                // The listener captures position as it was at this bind and never reads it again,
                // so it reports the index the row had when it was last bound.
                holder.itemBinding.btnRemove.setOnClickListener {
                    cartChangeListener.onRemoveItem(position)
                }
                priceViews[position]=holder.itemBinding.tvPrice
            }
            is SoukSummaryItemHolder -> {

                holder.bind()
            }
            is SoukItemHolder -> {
                holder.bind(items[position],position)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {

        // The enum ordinal is the view type, and onCreateViewHolder maps it back through the same
        // enum.
        return items[position].itemType.ordinal
    }

    // Setter method for the list of SoukItems
    fun setData(list: List<SoukItem>) {
        // Clears and refills the same ArrayList that was given to the constructor rather than
        // swapping references.
        items.clear()
        items.addAll(list)
        priceViews.clear()

        // One placeholder per item, so later binds can assign priceViews[position] at any position
        // and update() stays within the list.
        priceViews= MutableList(items.size){ TextView(ATraderApp.appContext) }
        notifyDataSetChanged() // Notify the adapter that the data has changed
        // Rows read isOneScript when they are bound, so this value governs the script fields of
        // every later bind.
        isOneScript =oneScript()
    }
    /**
     * Counts distinct currencyId values above zero, so rows with zero or negative ids are ignored.
     * For example, ids 0, 5, 5 give one script and true; 0, 5, 7 give two scripts and false; a
     * list with no positive id gives false.
     */
    fun oneScript():Boolean{
       val scripts= arrayListOf<Int>()
        items.forEach {
            if (it.currencyId>0) if (!scripts.contains(it.currencyId))scripts.add(it.currencyId)

        }
        return scripts.size==1
    }
    /**
     * Catalogue row: shows item details and unit price with a branch spinner, but no amount
     * spinner and no remove button.
     */
    inner class SoukItemHolder(val itemBinding: SoukItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(item: SoukItem, position:Int) {
            itemBinding.tvName.text = item.itemName
            itemBinding.tvDesc.text = item.itemDescription
            itemBinding.tvMaking.text = item.itemMakingCharges.toString()
            itemBinding.tvPremium.text = item.itemPremium.toString()
            itemBinding.tvWeight.text = item.itemWeight.toString()
            itemBinding.tvVat.text = item.itemVAT.toString()
            itemBinding.tvDelivery.text = item.itemDeliveryCharges.toString()
            itemBinding.tvScript.text = item.currency.name
            itemBinding.tvPrice.text =item.currency.formatPrice(item.currency.askWithSpread*item.itemWeight)
                Glide.with(itemBinding.imgThumb.context)
                    .load(item.itemImageURL)
                    .into(itemBinding.imgThumb)
            // Opens the full image in ESoukImageActivity, passing the URL under the imgURL extra.
            itemBinding.imgThumb.setOnClickListener {
                val intent= Intent(ATraderApp.appContext,ESoukImageActivity::class.java)
                intent.putExtra("imgURL",item.itemImageURL)
                ATraderApp.mainActivity.startActivity(intent)
            }
            setupBranchSpinner(itemBinding.spBranch,item)
            // A reused holder leaves its view in the slot of the row it showed before.
            val oldSlot=priceViews.indexOf(itemBinding.tvPrice)
            if (oldSlot>=0) priceViews[oldSlot]=TextView(ATraderApp.appContext)
            // If the old slot were not cleared, update() would write two rows' prices into this
            // one view, and the last write would win.
            priceViews[position]=itemBinding.tvPrice

            // A negative premium is shown under the discount label instead of the premium label.
            if (item.itemPremium<0){
                itemBinding.labelPremium.text=ATraderApp.appContext.getString(R.string.label_discount)
            }else itemBinding.labelPremium.text=ATraderApp.appContext.getString(R.string.label_premium)
            // Zero-valued charges are hidden with INVISIBLE, which keeps their layout space; the
            // summary uses GONE instead.
            if (item.itemMakingCharges==0.0){
                itemBinding.labelMaking.visibility= View.INVISIBLE
                itemBinding.tvMaking.visibility=View.INVISIBLE
            }else{
                itemBinding.labelMaking.visibility= View.VISIBLE
                itemBinding.tvMaking.visibility=View.VISIBLE
            }
            if (item.itemPremium==0.0){
                itemBinding.labelPremium.visibility= View.INVISIBLE
                itemBinding.tvPremium.visibility=View.INVISIBLE
            }else{
                itemBinding.labelPremium.visibility= View.VISIBLE
                itemBinding.tvPremium.visibility=View.VISIBLE
            }
            if (item.itemDeliveryCharges==0.0){
                itemBinding.labelDelivery.visibility= View.INVISIBLE
                itemBinding.tvDelivery.visibility=View.INVISIBLE
            }else{
                itemBinding.labelDelivery.visibility= View.VISIBLE
                itemBinding.tvDelivery.visibility=View.VISIBLE
            }
            if (item.itemVAT==0.0){
                itemBinding.labelVat.visibility= View.INVISIBLE
                itemBinding.tvVat.visibility=View.INVISIBLE
            }else{
                itemBinding.labelVat.visibility= View.VISIBLE
                itemBinding.tvVat.visibility=View.VISIBLE
            }
            // With a single script across the list, the currency name adds nothing, so its label
            // and value are removed from the layout.
            if (isOneScript){
                itemBinding.labelScript.visibility=View.GONE
                itemBinding.tvScript.visibility=View.GONE
            }else{
                itemBinding.labelScript.visibility=View.VISIBLE
                itemBinding.tvScript.visibility=View.VISIBLE
            }
        }
    }
    inner class SoukCartItemHolder(val itemBinding: SoukCartItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        init {
            // Cart holders are never reused, so the tvPrice stored in priceViews stays tied to one
            // row and needs no slot clearing.
            setIsRecyclable(false)

        }
        fun bind(item: SoukItem,position:Int) {
            itemBinding.tvName.text = item.itemName
            itemBinding.tvDesc.text = item.itemDescription
            itemBinding.tvMaking.text = item.itemMakingCharges.toString()
            itemBinding.tvPremium.text = item.itemPremium.toString()
            itemBinding.tvWeight.text = item.itemWeight.toString()
            itemBinding.tvVat.text = item.itemVAT.toString()
            itemBinding.tvDelivery.text = item.itemDeliveryCharges.toString()
            itemBinding.tvScript.text = item.currency.name
            itemBinding.tvPrice.text =item.currency.formatPrice(item.currency.askWithSpread*item.itemWeight)
            Glide.with(itemBinding.imgThumb.context)
                .load(item.itemImageURL)
                .into(itemBinding.imgThumb)
            itemBinding.imgThumb.setOnClickListener {
                val intent= Intent(ATraderApp.appContext,ESoukImageActivity::class.java)
                intent.putExtra("imgURL",item.itemImageURL)
                ATraderApp.mainActivity.startActivity(intent)
            }
            setupBranchSpinner(itemBinding.spBranch,item)
            // Unlike the catalogue row, a cart row also lets the user change the count that feeds
            // the summary totals.
            setupAmountSpinner(itemBinding.spinnerAmount,item)
            priceViews[position]=itemBinding.tvPrice

            // The night mode preference chooses which remove icon is used.
            if (ATraderApp.prefs.pull(Constants.IS_Night_Mode,false)) {
                itemBinding.btnRemove.setBackgroundResource(R.drawable.ic_mail_delete_white)

            }else itemBinding.btnRemove.setBackgroundResource(R.drawable.ic_mail_delete)
            if (item.itemPremium<0){
                itemBinding.labelPremium.text=ATraderApp.appContext.getString(R.string.label_discount)
            }else itemBinding.labelPremium.text=ATraderApp.appContext.getString(R.string.label_premium)
            if (item.itemMakingCharges==0.0){
                itemBinding.labelMaking.visibility= View.INVISIBLE
                itemBinding.tvMaking.visibility=View.INVISIBLE
            }else{
                itemBinding.labelMaking.visibility= View.VISIBLE
                itemBinding.tvMaking.visibility=View.VISIBLE
            }
            if (item.itemPremium==0.0){
                itemBinding.labelPremium.visibility= View.INVISIBLE
                itemBinding.tvPremium.visibility=View.INVISIBLE
            }else{
                itemBinding.labelPremium.visibility= View.VISIBLE
                itemBinding.tvPremium.visibility=View.VISIBLE
            }
            if (item.itemDeliveryCharges==0.0){
                itemBinding.labelDelivery.visibility= View.INVISIBLE
                itemBinding.tvDelivery.visibility=View.INVISIBLE
            }else{
                itemBinding.labelDelivery.visibility= View.VISIBLE
                itemBinding.tvDelivery.visibility=View.VISIBLE
            }
            if (item.itemVAT==0.0){
                itemBinding.labelVat.visibility= View.INVISIBLE
                itemBinding.tvVat.visibility=View.INVISIBLE
            }else{
                itemBinding.labelVat.visibility= View.VISIBLE
                itemBinding.tvVat.visibility=View.VISIBLE
            }
            // In payment mode 1 the per-row price is hidden, since the summary grand total then
            // shows charges only.
            if (indexPayment==1) itemBinding.tvPrice.visibility=View.GONE
            else itemBinding.tvPrice.visibility=View.VISIBLE
            if (isOneScript){
                itemBinding.labelScript.visibility=View.GONE
                itemBinding.tvScript.visibility=View.GONE
            }else{
                itemBinding.labelScript.visibility=View.VISIBLE
                itemBinding.tvScript.visibility=View.VISIBLE
            }
        }
    }
    inner class SoukHeaderItemHolder(val itemBinding: SoukHeaderItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(isCart:Boolean) {

            // onBindViewHolder always passes true, so the catalogue title is reachable only
            // through another caller.
            if (isCart)     itemBinding.tvHeader.text = ATraderApp.appContext.getString(R.string.cart)
            else            itemBinding.tvHeader.text = ATraderApp.appContext.getString(R.string.catalogue)
        }
    }
    inner class SoukEmptyItemHolder(val itemBinding: SoukEmptyItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {

    }
    inner class SoukSummaryItemHolder(val itemBinding: SoukSummaryBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        /**
         * Loops once over the cart rows, summing goods value, open-deal cost, charges and VAT,
         * then picks the grand total by indexPayment and shows or hides each field by whether its
         * sum is zero.
         */
        fun bind() {
            var premium = 0.0
            var making = 0.0
            var delivery = 0.0
            var vat = 0.0
            var total = 0.0
            var totalCharges = 0.0
            var freeMargin = 0.0
            var openDeals = 0.0
            items.forEach {
                // Only cart rows count; headers, catalogue rows and the summary itself are
                // skipped.
                if (it.itemType!= SoukItemType.TYPE_CART) return@forEach
                val script=it.currency
                // Example: count 2 and weight 10 give itemLots 20.
                itemLots= it.itemCount *it.itemWeight
                // getOpenDealAmount runs before goodsValue and reduces itemLots by the lots it
                // covers. In mode 1, goodsValue therefore prices only the uncovered lots; in mode
                // 0, itemLots is unchanged.
                val openDealAmount=if (indexPayment==1) getOpenDealAmount(it) else 0.0
                val goodsValue= itemLots*script.askWithSpread
                freeMargin += goodsValue
                openDeals += openDealAmount
                // total covers the goods value plus the open-deal cost; free margin gets only the
                // goods value.
                total +=goodsValue+openDealAmount
                premium += it.itemPremium * it.itemCount
                making += it.itemMakingCharges * it.itemCount
                delivery += it.itemDeliveryCharges * it.itemCount
                // Charges scale with count. For example, premium 2, making 3, delivery 1 and count
                // 2 give 12; with itemVAT 5, the VAT is 12 × 5 / 100 = 0.6, so 12.6 is added to
                // totalCharges. VAT applies to the charges only, not to the goods value.
                val itemCharges =0.0+(it.itemPremium * it.itemCount)+(it.itemMakingCharges * it.itemCount)+
                        (it.itemDeliveryCharges * it.itemCount)
                val itemVat=it.itemVAT*itemCharges/100

                    vat += itemVat
                    totalCharges += itemCharges+itemVat

            }


            // Mode 0 charges goods plus charges; any other mode charges only the fees.
            val grandTotal = if (indexPayment==0) total+totalCharges
            else totalCharges

            itemBinding.tvTotal.text = AppManager.instance.formatPrice(grandTotal)
            itemBinding.tvFreeMargin.text = AppManager.instance.formatPrice(freeMargin)
            itemBinding.tvOpenDeals.text = AppManager.instance.formatPrice(openDeals)
            itemBinding.tvTotalGoods.text = AppManager.instance.formatPrice(total)
            itemBinding.tvPremium.text = AppManager.instance.formatPrice(premium)
            itemBinding.tvMaking.text = AppManager.instance.formatPrice(making)
            itemBinding.tvDelivery.text = AppManager.instance.formatPrice(delivery)
            itemBinding.tvVat.text = AppManager.instance.formatPrice(vat)
            itemBinding.tvTotalCharges.text = AppManager.instance.formatPrice(totalCharges)
            // A summed premium below zero is labelled as a discount, matching the per-row rule.
            if (premium<0) itemBinding.lblPremium.text = ATraderApp.appContext.getString(R.string.label_discount)
            else itemBinding.lblPremium.text = ATraderApp.appContext.getString(R.string.label_premium)
            // Unlike the rows, the summary removes zero-valued lines entirely with GONE.
            if (making==0.0){
                itemBinding.lblMaking.visibility=View.GONE
                itemBinding.tvMaking.visibility=View.GONE
            }else{
                itemBinding.lblMaking.visibility=View.VISIBLE
                itemBinding.tvMaking.visibility=View.VISIBLE
            }
            if (premium==0.0){
                itemBinding.lblPremium.visibility=View.GONE
                itemBinding.tvPremium.visibility=View.GONE
            }else{
                itemBinding.lblPremium.visibility=View.VISIBLE
                itemBinding.tvPremium.visibility=View.VISIBLE
            }
            if (delivery==0.0){
                itemBinding.lblDelivery.visibility=View.GONE
                itemBinding.tvDelivery.visibility=View.GONE
            }else{
                itemBinding.lblDelivery.visibility=View.VISIBLE
                itemBinding.tvDelivery.visibility=View.VISIBLE
            }
            if (vat==0.0){
                itemBinding.lblVat.visibility=View.GONE
                itemBinding.tvVat.visibility=View.GONE
            }else{
                itemBinding.lblVat.visibility=View.VISIBLE
                itemBinding.tvVat.visibility=View.VISIBLE
            }
            // With no charges at all, the goods-charges label is hidden together with the total
            // charges line.
            if (totalCharges==0.0){
                itemBinding.lblTotalCharges.visibility=View.GONE
                itemBinding.tvTotalCharges.visibility=View.GONE
                itemBinding.lblGoodsCharges.visibility=View.GONE
            }else{
                itemBinding.lblTotalCharges.visibility=View.VISIBLE
                itemBinding.tvTotalCharges.visibility=View.VISIBLE
                itemBinding.lblGoodsCharges.visibility=View.VISIBLE
            }
            // Open deals and free margin are always hidden here, whatever values were written to
            // them above.
            itemBinding.lblOpenDeals.visibility=View.GONE
            itemBinding.tvOpenDeals.visibility=View.GONE
            itemBinding.lblFreeMargin.visibility=View.GONE
            itemBinding.tvFreeMargin.visibility=View.GONE
            if (indexPayment==0) {
                itemBinding.clGoods.visibility=View.VISIBLE
                itemBinding.lblTotalGoods.visibility=View.VISIBLE
                itemBinding.tvTotalGoods.visibility=View.VISIBLE

            }
            else{
                itemBinding.clGoods.visibility=View.GONE
                itemBinding.lblTotalGoods.visibility=View.GONE
                itemBinding.tvTotalGoods.visibility=View.GONE
            }
            // The discount wording follows the sign of the summed premium, not that of any single
            // item.
            setLabelCurrency(itemBinding,premium<0)
        }
        /**
         * When the user has a non-empty currency sign, each label is built from its souk_ string
         * plus the sign through labelWithSign; otherwise the matching souk_summary_ string is
         * used. The premium label switches to discount wording when isDiscount is true.
         */
        fun setLabelCurrency(summaryBinding: SoukSummaryBinding, isDiscount: Boolean) {
            val currentUser = AppManager.instance.currentUser()
            val hasCurrencySign = currentUser.currencySign.isNotEmpty()

            summaryBinding.lblTotal.text = if (hasCurrencySign) labelWithSign(ATraderApp.appContext.getString(R.string.souk_total), currentUser.currencySign) else ATraderApp.appContext.getString(R.string.souk_summary_total)
            summaryBinding.lblFreeMargin.text = if (hasCurrencySign) labelWithSign(ATraderApp.appContext.getString(R.string.souk_free_margin), currentUser.currencySign) else ATraderApp.appContext.getString(R.string.souk_summary_free_margin)
            summaryBinding.lblOpenDeals.text = if (hasCurrencySign) labelWithSign(ATraderApp.appContext.getString(R.string.souk_opened_deals), currentUser.currencySign) else ATraderApp.appContext.getString(R.string.souk_summary_opened_deals)
            summaryBinding.lblTotalGoods.text = if (hasCurrencySign) labelWithSign(ATraderApp.appContext.getString(R.string.souk_total_goods), currentUser.currencySign) else ATraderApp.appContext.getString(R.string.souk_summary_total_goods)

            if (isDiscount) {
                summaryBinding.lblPremium.text = if (hasCurrencySign) labelWithSign(ATraderApp.appContext.getString(R.string.souk_discount), currentUser.currencySign) else labelWithSign(ATraderApp.appContext.getString(R.string.label_discount), currentUser.currencySign)
            } else {
                summaryBinding.lblPremium.text = if (hasCurrencySign) labelWithSign(ATraderApp.appContext.getString(R.string.souk_premium), currentUser.currencySign) else ATraderApp.appContext.getString(R.string.souk_summary_premium)
            }

            summaryBinding.lblMaking.text = if (hasCurrencySign) labelWithSign(ATraderApp.appContext.getString(R.string.souk_making), currentUser.currencySign) else ATraderApp.appContext.getString(R.string.souk_summary_making)
            summaryBinding.lblDelivery.text = if (hasCurrencySign) labelWithSign(ATraderApp.appContext.getString(R.string.souk_delivery), currentUser.currencySign) else ATraderApp.appContext.getString(R.string.souk_summary_delivery)
            summaryBinding.lblVat.text = if (hasCurrencySign) labelWithSign(ATraderApp.appContext.getString(R.string.souk_vat), currentUser.currencySign) else ATraderApp.appContext.getString(R.string.souk_summary_vat)
            summaryBinding.lblTotalCharges.text = if (hasCurrencySign) labelWithSign(ATraderApp.appContext.getString(R.string.souk_total_charges), currentUser.currencySign) else ATraderApp.appContext.getString(R.string.souk_summary_total_charges)
        }

        /**
         * Prices itemLots against the open buy positions for the item's currency, taking the
         * positions in list order. Example: with itemLots 20 and positions (15 at 100, 10 at 110),
         * the first adds 1500 and leaves 5, and the second adds 110 × 5 = 550, giving 2050 and
         * itemLots 0.
         */
        fun getOpenDealAmount(item: SoukItem):Double{
            var amount = 0.0
            // toMutableList copies the positions, so removing from the front below leaves the
            // deal's own list untouched. When no deal matches, this is null and the result stays
            // 0.
            var positions = AppManager.instance.buyNetDeals.firstOrNull { it.symbol?.id == item.currencyId }?.sourcePositions?.toMutableList()
            positions?.apply {
                // Stops either when the positions run out, leaving itemLots above zero, or when
                // itemLots is fully covered.
                while (this.size > 0 && itemLots > 0) {
                    val pos = this[0]
                    this.removeAt(0)
                    // A larger position is used only in part, and it covers all of the remaining
                    // lots.
                    if (pos.amount > itemLots) {
                        amount += pos.posPrice * itemLots
                        itemLots = 0.0

                    } else {
                        amount += pos.posPrice * pos.amount
                        itemLots -= pos.amount
                    }
                }
            }
            return amount
        }


        /**
         * Fills the currency_sign_format resource with the label first and the sign second.
         */
        private fun labelWithSign(label: String, sign: String): String {
            return String.format(ATraderApp.appContext.getString(R.string.currency_sign_format), label, sign)
        }

        private fun labelWithColon(label: String): String {
            return String.format(ATraderApp.appContext.getString(R.string.label_colon_format), label)
        }
    }


}
