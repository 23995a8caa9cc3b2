/*
 * Shows a list of credit loan requests in a RecyclerView, either as request rows or as a
 * placeholder row. Each CreditLoan's itemType picks the row kind: getItemViewType returns its
 * ordinal, onCreateViewHolder maps that ordinal back to a holder, and onBindViewHolder fills the
 * holder. setData replaces the backing list and redraws it. A row tap reports its position to the
 * click listener, and a row's checkbox writes straight into its CreditLoan.
 */
package com.lanredor.starbull.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.global.RequestStatus
import com.lanredor.starbull.data.global.RequestType
import com.lanredor.starbull.data.model.CreditLoan
import com.lanredor.starbull.databinding.CashLoanItemBinding
import com.lanredor.starbull.databinding.EmptyListItemBinding
import com.lanredor.starbull.interfaces.RequestItemClickListener
import java.util.Locale

class CreditLoanAdapter (
    private var requests: ArrayList<CreditLoan> = ArrayList(),
    private val cellClickListener: RequestItemClickListener,
    var recyclerView: RecyclerView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is the RequestType ordinal from getItemViewType; any other value throws.
        return if (viewType == RequestType.TYPE_ITEM.ordinal) {
            val itemBinding = CashLoanItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            CreditLoanItemHolder(itemBinding)
        } else if (viewType == RequestType.TYPE_EMPTY.ordinal) {
            val empty = EmptyListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            EmptyViewHolder(empty)
        } else {
            throw IllegalArgumentException("Invalid View Type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CreditLoanAdapter.CreditLoanItemHolder) {
            holder.bind(requests[position])
            holder.itemView.setOnClickListener {
                // The position is the one captured at bind time; the bounds check keeps a tap from
                // reporting an index the current list no longer has.
                if (position < requests.size && position >= 0) {
                    cellClickListener.onCellClickListener(position)
                }
            }
        }
        else if (holder is EmptyViewHolder) {
            holder.bind(requests[position])
        }
    }

    override fun getItemCount(): Int {
        return requests.size
    }

    override fun getItemViewType(position: Int) : Int {
        return requests[position].itemType.ordinal
    }

    /**
     * Copies the given elements into the adapter's own list, so the caller's list can change
     * afterwards without affecting the rows; every row is then rebound.
     */
    fun setData(list: List<CreditLoan>) {
        requests.clear()
        requests.addAll(list)
        notifyDataSetChanged()
    }

    inner class CreditLoanItemHolder(val itemBinding: CashLoanItemBinding):
        RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(request: CreditLoan) {
            // Locale.US fixes the separators: an amount of 1234.5 becomes 1,234.50, and details
            // then reads "1,234.50  , " followed by the comment.
            val amnt = String.format(Locale.US, "%,.2f", request.amount)
            val details = amnt + "  , " + request.comment
            itemBinding.tvDetails.text = details
            itemBinding.tvStatus.text = RequestStatus.typeFrom(request.status).type
            val info = "ID: ${request.requestId}, ${request.requestDate}"
            itemBinding.tvReqDate.text = info
            // The holder's previous listener still points at the CreditLoan it showed before;
            // removing it first keeps the next isChecked assignment from writing into that old
            // request.
            itemBinding.cbRequest.setOnCheckedChangeListener(null)
            itemBinding.cbRequest.isChecked = request.isChecked
            itemBinding.cbRequest.setOnCheckedChangeListener{ _, isChecked ->
                request.isChecked = isChecked
            }
        }
    }

    class EmptyViewHolder(empty: EmptyListItemBinding) : RecyclerView.ViewHolder(empty.root) {
        val itemBinding = empty
        fun bind(request: CreditLoan) {
            itemBinding.tvEmpty.text = ATraderApp.appContext.getString(R.string.no_requests)
        }
    }
}
