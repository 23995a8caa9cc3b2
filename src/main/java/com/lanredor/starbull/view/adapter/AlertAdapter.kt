/*
 * Shows a list of price and frequency alerts in a RecyclerView and lets the user narrow it by
 * currency name. The adapter keeps two lists: alerts holds every alert and filteredList holds the
 * rows actually shown. setData refills alerts and rebuilds filteredList from the current query,
 * while getFilter rebuilds filteredList from alerts for a typed constraint. Each row's view type
 * comes from the alert's itemType. Row clicks go to the listener with the shown alert and its
 * position, and each row's checkbox writes its state back into that alert.
 */
package com.lanredor.starbull.view.adapter

import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.AlertConditionType
import com.lanredor.starbull.data.global.AlertPriceType
import com.lanredor.starbull.data.global.AlertPriceTypePhysical
import com.lanredor.starbull.data.global.AlertType
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Alert
import com.lanredor.starbull.databinding.AlertPriceItemBinding
import com.lanredor.starbull.databinding.EmptyListItemBinding
import com.lanredor.starbull.interfaces.AlertItemClickListener

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The alerts list is refilled in place by setData, so the list object passed in is changed too.
 */
class AlertAdapter(
    private var alerts: ArrayList<Alert> = arrayListOf(),
    private val cellClickListener: AlertItemClickListener,
    var recyclerView: RecyclerView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Substring that setData matches against currency names, both sides lowercased; an empty query
     * keeps every alert whose name is not null.
     */
    var query: String = ""
    /**
     * Starts as the same list object as alerts, so until a filter or setData assigns a new list,
     * changes to one show in the other.
     */
    var filteredList: ArrayList<Alert> = alerts

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Price and frequency alerts share one row layout, and an empty-type item gets the
        // placeholder layout.
        return if (viewType == AlertType.TYPE_PRICE.ordinal) {
            val itemBinding =
                AlertPriceItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            PriceAlertItemHolder(itemBinding)
        } else if (viewType == AlertType.TYPE_FREQ.ordinal) {
            val itemBinding =
                AlertPriceItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            PriceAlertItemHolder(itemBinding)
        } else if (viewType == AlertType.TYPE_EMPTY.ordinal) {
            val itemBinding =
                EmptyListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            EmptyViewHolder(itemBinding)
        } else {
            // Reached when an item's itemType is not one of the three handled types.
            throw IllegalArgumentException("Invalid View Type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PriceAlertItemHolder -> {
                holder.bind(filteredList[position])
                // The position is captured when the row is bound, so the range check guards
                // against a list that shrank after binding.
                holder.itemView.setOnClickListener {
                    if (position < filteredList.size && position >= 0) {
                        cellClickListener.onCellClickListener(filteredList[position], position)
                    }
                }
            }
            is EmptyViewHolder -> {
                // The placeholder is itself an item in filteredList, and its bind ignores the
                // alert it is given.
                holder.bind(filteredList[position])
            }
        }
    }

    override fun getItemCount() = filteredList.size

    /**
     * The view type is the ordinal of the item's own itemType, which onCreateViewHolder maps back
     * to a holder.
     */
    override fun getItemViewType(position: Int) = filteredList[position].itemType.ordinal

    inner class PriceAlertItemHolder(val itemBinding: AlertPriceItemBinding)
        : RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(alert: Alert) {

            val lastHitDate = alert.hitDate
            var txtDate = ""

            if (!lastHitDate.isNullOrEmpty()) {
                // The hit date must match this exact pattern, with milliseconds, to be reformatted
                // for display.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
                try {
                    val myDate: Date = dateFormat.parse(lastHitDate)
                    txtDate = AppManager.instance.formatSystemDateTime(
                        myDate, 1, 3,
                        ATraderApp.prefs.pull(Constants.SELECTED_SERVER_HideMilliSecs, true)
                    )
                } catch (e: ParseException) {
                    // If parsing fails, txtDate stays empty, so the label is shown with a blank
                    // date rather than "N/A".
                    e.printStackTrace()
                }

                itemBinding.tvHitDate.text =
                    String.format(ATraderApp.appContext.getString(R.string.last_hit_date), txtDate)
            } else {
                itemBinding.tvHitDate.text = String.format(
                    ATraderApp.appContext.getString(R.string.last_hit_date),
                    "N/A"
                )
            }

            if (alert.enable) {
                itemBinding.imgEnable.setImageResource(R.drawable.alert_on)
            } else {
                itemBinding.imgEnable.setImageResource(R.drawable.alert_off)
            }

            // The size is set on every bind, so recycled rows always get 18sp.
            itemBinding.tvScript.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            val symbolName =
                "${alert.currency.name}, "
            val spannableStringBuilder = SpannableStringBuilder()
            // The extra space falls outside the colored span, so the name ends with a comma and
            // two spaces.
            val spannableString = SpannableString(symbolName + " ")
            // The base color follows the night-mode preference and is reused for the condition
            // text unless BID or ASK replaces it.
            var color = if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false))
                ATraderApp.appContext.getColor(R.color.white)
            else
                ATraderApp.appContext.getColor(R.color.black)
            spannableString.setSpan(ForegroundColorSpan(color), 0, symbolName.length, 0)
            spannableStringBuilder.append(spannableString)

            var value: String
            // A positive symbolType marks a price alert, shown as "price type, condition,
            // formatted price", and any other value shows the frequency text.
            if (alert.symbolType > 0) {
                value = "${AlertPriceType.priceTypeFrom(alert.symbolType).type} ${
                    AlertConditionType.conditionTypeFrom(alert.alertConditionType).type
                } ${
                    AppManager.instance.formatPrice(
                        alert.price,
                        alert.currency
                    )
                }"

                // Physical users get the price type name from AlertPriceTypePhysical instead, with
                // the condition and price kept the same.
                if (AppManager.instance.currentUser().isPhysical) {
                    value = "${
                        AlertPriceTypePhysical.priceTypeFrom(alert.symbolType).type
                    } ${
                        AlertConditionType.conditionTypeFrom(alert.alertConditionType).type
                    } ${AppManager.instance.formatPrice(alert.price, alert.currency)}"
                }
            } else {
                value = String.format(
                    ATraderApp.appContext.getString(R.string.every_x_minutes),
                    alert.frequency
                )
            }

            // The condition text keeps the name color unless the symbol type picks its own
            if (alert.symbolType == AlertPriceType.BID.value) {
                color = ATraderApp.appContext.getColor(R.color.color_red_200)
            } else if (alert.symbolType == AlertPriceType.ASK.value) {
                color = ATraderApp.appContext.getColor(R.color.light_blue)
            }

            val spannableActiveString = SpannableString(value)
            spannableActiveString.setSpan(
                ForegroundColorSpan(color),
                0,
                spannableActiveString.length,
                0
            )
            spannableStringBuilder.append(spannableActiveString)

            // For Arabic, the whole text, name and condition alike, is aligned to the opposite
            // side.
            if (AppManager.instance.currentLanguage().equals("ar", ignoreCase = true)) {
                spannableStringBuilder.setSpan(
                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                    0,
                    spannableStringBuilder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            itemBinding.tvScript.setText(
                spannableStringBuilder,
                TextView.BufferType.SPANNABLE
            )

            // The old listener is removed first; otherwise, setting isChecked on a recycled row
            // would write that state into the alert it showed before.
            itemBinding.cbAlert.setOnCheckedChangeListener(null)
            itemBinding.cbAlert.isChecked = alert.isChecked

            itemBinding.cbAlert.setOnCheckedChangeListener { _, isChecked ->
                alert.isChecked = isChecked
            }
        }
    }

    /**
     * Rebuilds the shown rows from the new list using the current query, then replaces the
     * contents of alerts.
     */
    fun setData(list: List<Alert>) {
        // filteredList is given a fresh list here, so clearing alerts below does not empty the
        // shown rows.
        filteredList = ArrayList()
        for (alert in list) {
            // Alerts with a null currency name are never shown by setData, even when the query is
            // empty.
            if (alert.currency.name != null && alert.currency.name.lowercase(Locale.ROOT)
                    .contains(query.lowercase(Locale.ROOT))
            ) {
                filteredList.add(alert)
            }
        }
        alerts.clear()
        alerts.addAll(list)
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // A null constraint becomes the text "null" here and is filtered like any other
                // text.
                val charString = constraint.toString()
                val filtered: ArrayList<Alert>
                if (charString.isEmpty()) {
                    // An empty constraint shows alerts itself, so filteredList again shares the
                    // same list object as alerts.
                    filtered = alerts
                } else {
                    val resultList = ArrayList<Alert>()
                    for (row in alerts) {
                        // Unlike setData, this also skips empty names, and the match is a
                        // lowercase substring test.
                        if (!row.currency.name.isNullOrEmpty()
                            && row.currency.name.lowercase(Locale.ROOT)
                                .contains(charString.lowercase(Locale.ROOT))
                        ) {
                            resultList.add(row)
                        }
                    }
                    filtered = resultList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The shown list is replaced by the result, and the whole list is redrawn.
                filteredList = results?.values as ArrayList<Alert>
                notifyDataSetChanged()
            }
        }
    }

    class EmptyViewHolder(val itemBinding: EmptyListItemBinding)
        : RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(alert: Alert) {
            // The same text is shown whatever alert is passed.
            itemBinding.tvEmpty.text = ATraderApp.appContext.getString(R.string.no_alerts)
        }
    }

}
