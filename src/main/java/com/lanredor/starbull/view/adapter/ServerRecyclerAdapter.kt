/*
 * Lists servers in a RecyclerView that mixes section headers and selectable server rows in one
 * flat list. The isHeader flag on each Server picks its view type. Header rows show one of two
 * string resources. Server rows show the name, a logo loaded by Glide from a fixed base path plus
 * companyLogo, and a check mark when the name matches the current server name held by AppManager.
 * Only server rows respond to taps. setData replaces the list in place and redraws every row.
 */
package com.lanredor.starbull.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.model.Server
import com.lanredor.starbull.databinding.ServerHeaderItemBinding
import com.lanredor.starbull.databinding.ServerItemBinding
import com.lanredor.starbull.interfaces.ServerItemClickListener
import com.bumptech.glide.Glide

class ServerRecyclerAdapter(
    private val servers: ArrayList<Server>,
    private val cellClickListener: ServerItemClickListener,
)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * getItemViewType returns only these two values. Any other value makes onCreateViewHolder
         * throw.
         */
        const val TYPE_ITEM = 0
        const val TYPE_HEADER = 1
    }

    class ServerItemViewHolder(private val itemBinding: ServerItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(server: Server) {
            itemBinding.textName.text = server.companyName
            val logo = server.companyLogo
            // The check mark is hidden first because holders are recycled. Without this, a reused
            // row that last showed the current server would keep its check mark.
            itemBinding.imageCheck.visibility = View.GONE
            Glide.with(itemBinding.imageServer.context)
                .load("https://company.example/serials/mobilelogos/" + logo)
                .into(itemBinding.imageServer)
            // The names are matched ignoring case. The match also sets isSelected on the model
            // itself. This bind never clears that flag.
            if (server.companyName.equals(AppManager.getInstance().currentServerName, ignoreCase = true)) {
                itemBinding.imageCheck.visibility = View.VISIBLE
                server.isSelected = true
            }
        }
    }

    class ServerHeaderViewHolder(private val itemBinding: ServerHeaderItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(server: Server) {
            // Both flags must be set for the recommended title. A header whose isRecommend is
            // false gets the recent-servers title.
            if (server.isHeader && server.isRecommend) {
                itemBinding.tvHeader.text = ATraderApp.appContext.getString(R.string.header_recommend)
            } else {
                itemBinding.tvHeader.text = ATraderApp.appContext.getString(R.string.header_recent_servers)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_ITEM -> {
                val layoutInflater = LayoutInflater.from(parent.context)
                val itemBinding = ServerItemBinding.inflate(layoutInflater, parent, false)
                ServerItemViewHolder(itemBinding)
            }
            TYPE_HEADER -> {
                val layoutInflater = LayoutInflater.from(parent.context)
                val itemBinding = ServerHeaderItemBinding.inflate(layoutInflater, parent, false)
                ServerHeaderViewHolder(itemBinding)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun getItemCount(): Int {
        return servers.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any entry with isHeader set becomes a header row, wherever it sits in the list.
        return if (!servers[position].isHeader) {
            TYPE_ITEM
        } else { TYPE_HEADER }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val server = servers[position]
        when(holder) {
            is ServerItemViewHolder -> {
                holder.bind(server)
                holder.itemView.apply {
                    setOnClickListener {
                        // The server is read from the list when the tap happens, using the
                        // position captured at bind.
                        cellClickListener.onCellClickListener(servers[position])
                    }
                }
            }
            is ServerHeaderViewHolder -> {
                holder.bind(server)
            }
        }

    }

    fun setData(list: List<Server>) {
        // This changes the same ArrayList that was passed to the constructor, so the caller's list
        // reference sees the new contents too.
        this.servers.clear()
        this.servers.addAll(list)
        notifyDataSetChanged()
    }

}
