/*
 * Holds the catalogue list for a shop screen: a header row, the repository's catalogue items, and
 * an empty-row marker when the catalogue has nothing. The list is rebuilt at construction, on the
 * souk items notification, after a successful fetch and after an item is moved to the cart. The
 * progress flag starts out true and is lowered when a fetch ends, and a failed fetch publishes its
 * error message.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.SoukItemType
import com.lanredor.starbull.data.model.SoukItem
import com.lanredor.starbull.data.repository.SoukItemRepository
import com.lanredor.starbull.utils.NotificationService
import java.util.Observable
import java.util.Observer

class ESoukViewModel : ViewModel() {

    private var soukList = MutableLiveData<List<SoukItem>>().apply {
        value = emptyList()
    }
    private var totalItems: ArrayList<SoukItem> = ArrayList()

    val mShowProgressBar = MutableLiveData(true)
    val mShowApiError = MutableLiveData<String>()

    private val getSoukItemsObserver = Observer { _: Observable?, _: Any? ->  setSoukList() }

    init {
        getSoukItemsObserver.let {
            NotificationService.getInstance().addObserver(Constants.GETSOUKITEMS_NOTIFICATION, getSoukItemsObserver)
        }
        setSoukList()
    }

    fun setSoukList() {
        totalItems.clear()

        totalItems.add(SoukItem(itemType = SoukItemType.TYPE_HEADER))
        totalItems.addAll(SoukItemRepository.catalogueItems)

        if (SoukItemRepository.catalogueItems.size == 0) {
            totalItems.add(SoukItem(itemType = SoukItemType.TYPE_EMPTY_ITEM))
        }
        soukList.value = totalItems
    }


    /**
     * The position indexes totalItems, where index 0 is the header, so position 1 is the first
     * catalogue item. The item is marked as a cart entry with a count of 1, removed from the
     * shared catalogue, and then the list is rebuilt.
     */
    fun addToCart(position: Int) {
        val item = totalItems[position]
        item.itemType = SoukItemType.TYPE_CART
        item.itemCount = 1

        SoukItemRepository.catalogueItems.remove(item)
        setSoukList()
    }

    fun getSoukItems() {
        mShowProgressBar.value = true
        SoukItemRepository.getSoukItems(object : RequestCallBack {
            override fun onSuccess(message: String) {
                mShowProgressBar.value = false
                setSoukList()
            }

            override fun onFailure(throwable: Throwable) {
                mShowProgressBar.value = false
                // throwable.message may be null, so observers can receive null.
                mShowApiError.value = throwable.message
            }
        })
    }

    fun getSoukList(): MutableLiveData<List<SoukItem>> {
        return soukList
    }
}
