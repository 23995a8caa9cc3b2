package com.lanredor.starbull.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanredor.starbull.R
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.global.SoukItemType
import com.lanredor.starbull.data.model.SoukItem
import com.lanredor.starbull.data.repository.SoukItemRepository
import com.lanredor.starbull.databinding.FragmentEsoukCartBinding
import com.lanredor.starbull.interfaces.SoukCartChangeListener
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.adapter.ESoukCartAdapter

/**
 * The e-Souk cart: a header, the cart items and a summary of the totals for the chosen payment
 * mode (0 pays goods and charges, 1 pays the charges only). Removing an item puts it back into
 * the catalogue.
 */
class ESoukCartFragment : BaseFragment(), SoukCartChangeListener {

    private lateinit var binding: FragmentEsoukCartBinding
    private lateinit var mAdapter: ESoukCartAdapter

    /**
     * The rows handed to the adapter, so a position from the adapter finds its item here.
     */
    private val items = ArrayList<SoukItem>()

    companion object {
        fun newInstance() = ESoukCartFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        activity?.let {
            title = it.getString(R.string.cart)
        }
        toolBar()?.text = getString(R.string.cart)

        binding = FragmentEsoukCartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAdapter = ESoukCartAdapter(arrayListOf(), binding.rvCart, this)
        binding.rvCart.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            itemAnimator = null
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        binding.rbFull.text = getString(R.string.souk_pay_full)
        binding.rbCharges.text = getString(R.string.souk_pay_charges)
        binding.rgPayment.setOnCheckedChangeListener { _, checkedId ->
            mAdapter.indexPayment = if (checkedId == R.id.rb_charges) 1 else 0
            mAdapter.notifyDataSetChanged()
        }

        binding.btnCatalogue.setOnClickListener {
            (activity as MainActivity).backToCatalogue()
        }

        setCartList()
    }

    /**
     * The same fragment is shown again each time the cart opens, so the rows are rebuilt then.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) {
            setCartList()
        }
    }

    override fun onDestroyView() {
        // The adapter registered itself for price updates; a new one comes with the next view.
        JedisClient.deleteObserver(mAdapter)
        super.onDestroyView()
    }

    /**
     * Header, then the cart items and the summary row; an empty cart shows the empty row instead.
     */
    private fun setCartList() {
        items.clear()
        items.add(SoukItem(itemType = SoukItemType.TYPE_HEADER))
        val cartItems = SoukItemRepository.getCartItems()
        if (cartItems.isEmpty()) {
            items.add(SoukItem(itemType = SoukItemType.TYPE_EMPTY_ITEM))
        } else {
            items.addAll(cartItems)
            items.add(SoukItem(itemType = SoukItemType.TYPE_SUMMARY))
        }
        mAdapter.setData(items)
    }

    override fun onRemoveItem(position: Int) {
        val item = items.getOrNull(position) ?: return
        if (item.itemType != SoukItemType.TYPE_CART) return
        SoukItemRepository.getCartItems().remove(item)
        item.itemType = SoukItemType.TYPE_CATALOGUE
        SoukItemRepository.catalogueItems.add(item)
        setCartList()
        (activity as MainActivity).updateCartBadge()
    }

    override fun onAddItem(position: Int) {
    }
}
