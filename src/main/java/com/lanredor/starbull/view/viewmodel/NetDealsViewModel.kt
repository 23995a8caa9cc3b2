/*
 * Merges the buy and sell net deals held by AppManager into one list sorted by symbol name and
 * posts it as LiveData. The list is rebuilt at construction, when the open-positions notification
 * fires, and when JedisClient notifies this Observer. On the JedisClient path, AppManager first
 * recomputes its net deals. onCleared removes both registrations.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.NetDeal
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.utils.NotificationService
import java.util.Observable
import java.util.Observer

class NetDealsViewModel : ViewModel(), Observer {
    private var mNetDealsList = MutableLiveData<List<NetDeal>>(listOf())

    var allNetDeals = ArrayList<NetDeal>()

    private val getOpenPositionsObserver = Observer { _: Observable?, _: Any? ->
        setNetDealsList()
    }

    init {
        setNetDealsList()
        JedisClient.addObserver(this)
        NotificationService.getInstance().addObserver(
            Constants.GETOPENPOSITIONS_NOTIFICATION,
            getOpenPositionsObserver
        )
    }

    fun setNetDealsList() {
        allNetDeals.clear()
        allNetDeals.addAll(AppManager.getInstance().buyNetDeals)
        allNetDeals.addAll(AppManager.getInstance().sellNetDeals)

        // This also reorders the shared TradesRepository positions list in place by the name of
        // each position's first symbol.
        TradesRepository.mPositions.sortBy { it.symbol1.name }
        // Throws a NullPointerException if any deal has a null symbol.
        allNetDeals.sortBy { it.symbol!!.name }

        // postValue can be called from any thread, and the same list instance is reused on every
        // post.
        mNetDealsList.postValue(allNetDeals)
    }

    fun getNetDealList(): MutableLiveData<List<NetDeal>> {
        return mNetDealsList
    }

    override fun update(o: Observable?, arg: Any?) {
        AppManager.getInstance().initNetDeals()
        setNetDealsList()
    }

    override fun onCleared() {
        super.onCleared()
        JedisClient.deleteObserver(this)
        NotificationService.getInstance().removeObserver(
            Constants.GETOPENPOSITIONS_NOTIFICATION,
            getOpenPositionsObserver
        )
    }
}
