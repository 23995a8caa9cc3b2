/*
 * Lists Symbol entries in a RecyclerView and passes the tapped Symbol to a GroupItemClickListener.
 * setData replaces the contents of the backing symbols list and redraws every row. Each row is
 * bound by GroupItemViewHolder, which hides the folder icon for currency type 1.
 */
package com.lanredor.starbull.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.databinding.GroupItemBinding
import com.lanredor.starbull.databinding.ServerHeaderItemBinding
import com.lanredor.starbull.interfaces.GroupItemClickListener

class AddSymbolAdapter(private val symbols: ArrayList<Symbol>, private val cellClickListener: GroupItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type, including TYPE_HEADER, is inflated as a group item row.
        return GroupItemViewHolder(
            GroupItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun getItemCount(): Int {
        return symbols.size
    }

    override fun getItemViewType(position: Int): Int {
         // Symbols with currencyTypeId 1 report TYPE_HEADER (1), and all others report TYPE_ITEM
         // (0).
         return if (symbols[position].currencyTypeId == 1){
             TYPE_HEADER
        } else {
             TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns GroupItemViewHolder.
        holder as GroupItemViewHolder
        holder.bind(symbols.get(position))
        holder.itemView.setOnClickListener {
            // symbols is read at click time, using the position captured during binding.
            cellClickListener.onCellClickListener(symbols.get(position))
        }
    }

    fun setData(list : List<Symbol>) {
        // Clears and refills the same list object passed to the constructor, so the caller's list
        // changes too.
        symbols.clear()
        symbols.addAll(list)
        notifyDataSetChanged()
    }

    class GroupItemViewHolder(private val itemBinding: GroupItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(symbol: Symbol) {
            itemBinding.tvName.text = symbol.name
            // Symbols of currency type 1 have no folder icon
            if (symbol.currencyTypeId == 1){
                itemBinding.imgFolder.visibility = View.GONE
            } else {
                itemBinding.imgFolder.visibility = View.VISIBLE
            }

        }
    }

    class ServerHeaderViewHolder(private val itemBinding: ServerHeaderItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(symbol: Symbol) {
        }
    }

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_ITEM = 0
    }
}
