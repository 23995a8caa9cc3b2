/*
 * Builds one flat list for a deals screen that mixes header, data and placeholder rows: a
 * positions header, the sorted positions, an orders header and the sorted orders. An empty-row
 * marker follows either section that has nothing in it. The list is rebuilt on construction and
 * whenever the open-positions or orders notification fires, while updates from JedisClient only
 * republish the current list. All three subscriptions are removed in onCleared.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.DealsItemType
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.utils.NotificationService
import java.util.Observable
import java.util.Observer

class DealsViewModel : ViewModel(), Observer {

    val tradesList = MutableLiveData<List<Trade>>().apply {
        value = emptyList()
    }

    private val trades = ArrayList<Trade>()

    private val getOpenPositionsObserver = Observer { _: Observable?, _: Any? ->
        setDealsList()
    }

    private val getOrdersObserver = Observer { _: Observable?, _: Any? ->
        setDealsList()
    }

    init {
        setDealsList()
        //For trades updates
        JedisClient.addObserver(this)

        getOpenPositionsObserver.let {
            NotificationService.getInstance().addObserver(Constants.GETOPENPOSITIONS_NOTIFICATION, getOpenPositionsObserver)
        }

        getOrdersObserver.let {
            NotificationService.getInstance().addObserver(Constants.GETORDERS_NOTIFICATION, getOrdersObserver)
        }
    }

    fun setDealsList() {
        trades.clear()

        trades.add(Trade(itemType = DealsItemType.TYPE_POSITION_HEADER))
        trades.addAll(TradesRepository.getSortedPositions())

        // Example: with no positions, this section is the positions header followed by a single
        // empty row.
        if (TradesRepository.mPositions.isEmpty()) {
            trades.add(Trade(itemType = DealsItemType.TYPE_EMPTY_ITEM))
        }

        trades.add(Trade(itemType = DealsItemType.TYPE_ORDER_HEADER))
        trades.addAll(TradesRepository.getSortedOrders())

        // The orders section counts as empty only when both mEntryOrders and mSltpOrders are
        // empty.
        if (TradesRepository.mEntryOrders.isEmpty() && TradesRepository.mSltpOrders.isEmpty()) {
            trades.add(Trade(itemType = DealsItemType.TYPE_EMPTY_ITEM))
        }

        tradesList.value = trades
    }

    /**
     * Resends the existing list without rebuilding it, and postValue can be called from any
     * thread.
     */
    override fun update(o: Observable?, arg: Any?) {
        tradesList.postValue(trades)
    }

    override fun onCleared() {
        super.onCleared()
        JedisClient.deleteObserver(this)
        NotificationService.getInstance().removeObserver(Constants.GETOPENPOSITIONS_NOTIFICATION, getOpenPositionsObserver)
        NotificationService.getInstance().removeObserver(Constants.GETORDERS_NOTIFICATION, getOrdersObserver)
    }
}
