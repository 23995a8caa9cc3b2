/*
 * Shows a searchable list of User accounts in a RecyclerView and reports row taps to an
 * AccountCellClickListener. The adapter keeps two lists: accounts, the full data set, and
 * filteredList, the rows actually displayed. submitList replaces accounts and re-filters them
 * against the stored query string. getFilter instead builds filteredList from accounts by name or
 * account id. Either path ends in a full notifyDataSetChanged. The caller has to keep query in
 * step with the last filter text, because the Filter itself never writes it.
 */
package com.lanredor.starbull.view.adapter

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.databinding.AccountItemBinding
import com.lanredor.starbull.databinding.DealsEmptyItemBinding
import com.lanredor.starbull.interfaces.AccountCellClickListener
import java.util.Locale

class AccountAdapter(
    private val accounts: ArrayList<User> = ArrayList(),
    var recyclerView: RecyclerView,
    private val cellClickListener: AccountCellClickListener
) : RecyclerView.Adapter<AccountAdapter.UserItemHolder>(), Filterable {

    /**
     * submitList matches full names against this text; an empty string matches every account
     * because contains("") is true.
     */
    var query : String = ""
    private val oldItems = arrayListOf<User>()
    private var recyclerViewState: Parcelable? = null
    init {
        // Keep a snapshot copy of the initial accounts
        accounts.forEach {
            oldItems.add(it.copy())
        }
    }
    /**
     * Starts as the same list object as accounts, so the first display shows every account
     * unfiltered.
     */
    private var filteredList: ArrayList<User>  = accounts
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserItemHolder {
        // getItemViewType only ever returns 1, and any other value throws.
        return when (viewType) {
            1 -> {
                val binding = AccountItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                UserItemHolder(binding)
            }

            else -> throw IllegalArgumentException("Invalid view type")
        }

    }


    override fun onBindViewHolder(viewHolder: UserItemHolder, position: Int) {

        viewHolder.bind(filteredList.get(position))
        viewHolder.itemView.setOnClickListener {
            // filteredList is read at click time, using the position captured when the row was
            // bound.
            cellClickListener.onCellClickListener(filteredList.get(position), position)
        }
    }
    override fun getItemCount(): Int {
        return filteredList.size
    }

    fun submitList(list: List<User>) {
        accounts.clear()
        accounts.addAll(list)

        // A fresh list is built rather than filtering accounts in place, so after this call
        // filteredList no longer shares an object with accounts.
        filteredList = ArrayList()
        for (account in list) {

            // Matches on "first last" in lowercase; for example, query "n d" matches John Doe,
            // since "john doe" contains "n d".
            if ((account.firstName + " " + account.lastName).lowercase()
                    .contains(query.lowercase(Locale.ROOT))
            ) {
                filteredList.add(account)
            }

        }
        // Preserve the scroll position across the full refresh
        recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()
        notifyDataSetChanged()

        // Restoring after notifyDataSetChanged returns the list to the saved offset; with no
        // layout manager the saved state is null and the restore is skipped.
        recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
    }


    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs on the Filter's worker thread; a null input becomes the text "null" through
             * toString.
             */
            override fun performFiltering(charString: CharSequence?): FilterResults {
                val charSearch = charString.toString()
                val filtered: ArrayList<User>
                if (charSearch.isEmpty()) {
                    // Empty text yields the accounts list itself, not a copy, so filteredList and
                    // accounts become the same object again.
                    filtered = accounts
                } else {
                    val list = ArrayList<User>()
                    for (account in accounts) {

                        if ((account.firstName + " " + account.lastName).lowercase()
                                .contains(charSearch.lowercase(Locale.ROOT))
                        ) {
                            list.add(account)
                        }
                        // An account id match adds a user only if the name check has not already
                        // added it, so each user appears at most once.
                        if (account.accountId
                                .contains(
                                    charSearch.lowercase(Locale.ROOT)
                                )
                            && !list.contains(account)
                        ) {
                            list.add(account)
                        }
                    }
                    filtered = list
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // Runs on the main thread; it replaces the displayed rows and redraws every one.
                filteredList = filterResults?.values  as ArrayList<User>
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    class UserItemHolder(val itemBinding: AccountItemBinding): RecyclerView.ViewHolder(itemBinding.root) {
        init {
            // Holders are never reused, so each row starts from a freshly inflated layout and
            // non-highlighted rows need no background reset.
            this.setIsRecyclable(false)
        }

        fun bind(account: User) {
            itemBinding.tvId.text = account.accountIdPrefix + account.accountId
            itemBinding.tvName.text = account.firstName + " " + account.lastName
            // Highlight the row of the logged-in user
            if (account.id.equals(AppManager.getInstance().loggedInUserId, ignoreCase = true)) {
                // The night-mode preference picks the highlight colour; when it is unset, the
                // light colour is used.
                if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
                    itemBinding.clParent.setBackgroundColor(ATraderApp.appContext.getColor(R.color.light_black))

                } else {
                    itemBinding.clParent.setBackgroundColor(ATraderApp.appContext.getColor(R.color.light_bg_color))

                }
            }

        }



        fun fillUserCell(account: User) {

        }
    }


    class EmptyViewHolder(val itemBinding: DealsEmptyItemBinding): RecyclerView.ViewHolder(itemBinding.root) {
        init {
            this.setIsRecyclable(false)
        }

        fun bind(account: User) {

        }
    }


}
