package com.lanredor.starbull.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.starbull.R
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.repository.SoukItemRepository
import com.lanredor.starbull.databinding.FragmentEsoukBinding
import com.lanredor.starbull.interfaces.SoukCartChangeListener
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.adapter.ESoukAdapter
import com.lanredor.starbull.view.viewmodel.ESoukViewModel

/**
 * The e-Souk catalogue with live prices. "Add" moves an item from the catalogue into the cart;
 * the cart itself opens from the toolbar (MainActivity.showEsoukCart).
 */
class ESoukFragment : BaseFragment(), SoukCartChangeListener {

    private lateinit var binding: FragmentEsoukBinding
    private lateinit var viewModel: ESoukViewModel
    private lateinit var mAdapter: ESoukAdapter

    companion object {
        fun newInstance() = ESoukFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        activity?.let {
            title = it.getString(R.string.esouk)
        }
        toolBar()?.text = getString(R.string.esouk)

        binding = FragmentEsoukBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(ESoukViewModel::class.java)
        setUpViews()
        setUpObservers()
        viewModel.getSoukItems()
    }

    /**
     * Items removed from the cart go back to the catalogue while this screen is hidden, so the
     * list is rebuilt when it shows again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && this::viewModel.isInitialized) {
            viewModel.setSoukList()
        }
    }

    override fun onDestroyView() {
        // The adapter registered itself for price updates; a new one comes with the next view.
        JedisClient.deleteObserver(mAdapter)
        super.onDestroyView()
    }

    private fun setUpViews() {
        mAdapter = ESoukAdapter(arrayListOf(), binding.rvSouk, this)
        binding.rvSouk.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            itemAnimator = null
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }

    private fun setUpObservers() {
        viewModel.getSoukList().observe(viewLifecycleOwner) {
            mAdapter.setData(it)
        }
        viewModel.mShowProgressBar.observe(viewLifecycleOwner) { show ->
            binding.progressBar.visibility = if (show == true) View.VISIBLE else View.GONE
        }
    }

    override fun onAddItem(position: Int) {
        // The item is taken before addToCart rebuilds the list it indexes.
        val item = viewModel.getSoukList().value?.getOrNull(position) ?: return
        viewModel.addToCart(position)
        SoukItemRepository.getCartItems().add(item)
        (activity as MainActivity).updateCartBadge()
    }

    override fun onRemoveItem(position: Int) {
    }
}
