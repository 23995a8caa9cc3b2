/*
 * Shows the login's accounts in a searchable list and makes a tapped account the active one.
 * onCreateView only inflates the views. onViewCreated then creates the AccountViewModel, sets up
 * the adapter and search box, and observes the view model's accounts LiveData, which feeds the
 * adapter through submitList. The fragment is hidden and shown rather than recreated, so
 * onHiddenChanged pushes UserRepository.accounts into that LiveData again, and the fresh list
 * reaches the adapter through the same observer.
 */
package com.lanredor.starbull.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.FragmentAccountBinding
import com.lanredor.starbull.interfaces.AccountCellClickListener
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.adapter.AccountAdapter
import com.lanredor.starbull.view.viewmodel.AccountViewModel

/**
 * The accounts of the login, searchable by name or account id. Choosing one makes it the active
 * account through MainActivity.selectAccount.
 */
class AccountFragment : BaseFragment(), AccountCellClickListener {

    private lateinit var binding: FragmentAccountBinding
    private lateinit var viewModel: AccountViewModel
    lateinit var mAdapter: AccountAdapter

    /**
     * MainActivity refreshes the list after a selection only once the adapter exists.
     */
    val isAdapterInitialized: Boolean
        get() = this::mAdapter.isInitialized

    companion object {
        fun newInstance() = AccountFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        activity?.let {
            title = it.getString(R.string.accounts)
        }
        toolBar()?.text = getString(R.string.accounts)

        binding = FragmentAccountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(AccountViewModel::class.java)
        setUpViews()
        setUpObservers()
    }

    override fun onResume() {
        super.onResume()
        // Closes any keyboard the search box left open when the screen returns.
        hideKeyboardFrom(ATraderApp.appContext, binding.searchAccount)
    }

    /**
     * The fragment is kept and shown again, so the accounts are read again each time it comes
     * back.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The guard covers calls that arrive before onViewCreated has created the view model.
        if (!hidden && this::viewModel.isInitialized) {
            viewModel.accounts.value = UserRepository.accounts
        }
    }

    private fun setUpViews() {
        // The adapter gets its own list: submitList clears it before refilling.
        mAdapter = AccountAdapter(ArrayList(), binding.rvAccounts, this)
        binding.rvAccounts.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        binding.searchAccount.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting adds nothing, because filtering already follows each keystroke.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // The text is stored on the adapter before its Filter runs; a null text leaves the
            // previous query in place while null is still passed to the filter. Returning false
            // keeps the SearchView's default handling.
            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let {
                    mAdapter.query = it
                }
                mAdapter.filter.filter(newText)
                return false
            }
        })
    }

    private fun setUpObservers() {
        // Observing with viewLifecycleOwner ties the subscription to the view's lifecycle, so a
        // recreated view does not leave an old observer writing through a destroyed binding.
        viewModel.accounts.observe(viewLifecycleOwner) {
            mAdapter.submitList(it)
        }
    }

    /**
     * The keyboard is hidden first, then the activity switches the account; the cast requires the
     * fragment to be hosted by MainActivity.
     */
    override fun onCellClickListener(user: User, position: Int) {
        hideKeyboardFrom(ATraderApp.appContext, binding.searchAccount)
        (activity as MainActivity).selectAccount(user)
    }
}
