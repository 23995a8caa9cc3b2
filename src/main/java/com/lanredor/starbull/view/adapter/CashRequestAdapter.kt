/*
 * Shows the user's cash requests in a RecyclerView, with either request rows or a placeholder row,
 * chosen by each item's itemType. setData copies the new list into requests and redraws
 * everything. A row click reports only the position to the listener. Each row's checkbox writes
 * its state into the request it shows.
 */
package com.lanredor.starbull.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.global.RequestStatus
import com.lanredor.starbull.data.global.RequestType
import com.lanredor.starbull.data.model.CashRequest
import com.lanredor.starbull.databinding.CashLoanItemBinding
import com.lanredor.starbull.databinding.EmptyListItemBinding
import com.lanredor.starbull.interfaces.RequestItemClickListener

class CashRequestAdapter(
    private var requests: ArrayList<CashRequest> = arrayListOf(),
    private val cellClickListener: RequestItemClickListener,
    var recyclerView: RecyclerView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any itemType other than TYPE_ITEM or TYPE_EMPTY makes creation throw.
        return if (viewType == RequestType.TYPE_ITEM.ordinal) {
            val itemBinding =
                CashLoanItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            CashRequestItemHolder(itemBinding)
        } else if (viewType == RequestType.TYPE_EMPTY.ordinal) {
            val itemBinding =
                EmptyListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            EmptyViewHolder(itemBinding)
        } else {
            throw IllegalArgumentException("Invalid View Type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CashRequestItemHolder -> {
                holder.bind(requests[position])
                // The position is captured at bind time and is checked against the current size
                // before it is reported.
                holder.itemView.setOnClickListener {
                    if (position < requests.size && position >= 0) {
                        cellClickListener.onCellClickListener(position)
                    }
                }
            }
            is EmptyViewHolder -> {
                // The placeholder row reads its own item from requests, and its bind ignores that
                // item.
                holder.bind(requests[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return requests.size
    }

    override fun getItemViewType(position: Int): Int {
        return requests[position].itemType.ordinal
    }

    inner class CashRequestItemHolder(val itemBinding: CashLoanItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(request: CashRequest) {

            // For example, an amount of 500 with the comment "rent" shows "500, rent".
            itemBinding.tvDetails.text = "${request.amount}, ${request.comment}"
            itemBinding.tvStatus.text = RequestStatus.typeFrom(request.status).type

            itemBinding.tvReqDate.text = "ID: ${request.requestId}, ${request.requestDate}"

            // Clearing the listener before setting isChecked keeps a recycled row from writing
            // into the request it showed before.
            itemBinding.cbRequest.setOnCheckedChangeListener(null)
            itemBinding.cbRequest.isChecked = request.isChecked

            itemBinding.cbRequest.setOnCheckedChangeListener { _, isChecked ->
                request.isChecked = isChecked
            }
        }
    }

    /**
     * Replaces the contents of requests in place rather than assigning a new list, so the list
     * passed to the constructor changes too.
     */
    fun setData(list: List<CashRequest>) {
        requests.clear()
        requests.addAll(list)
        notifyDataSetChanged()
    }

    class EmptyViewHolder(val itemBinding: EmptyListItemBinding)
        : RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(request: CashRequest) {
            // The same text is shown whatever request is passed.
            itemBinding.tvEmpty.text = ATraderApp.appContext.getString(R.string.no_requests)
        }
    }
}
