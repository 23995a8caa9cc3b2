/*
 * Mirrors AlertRepository.mAlerts into LiveData and reloads whenever NotificationService posts
 * GETALERTS_NOTIFICATION to the observer registered in init.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lanredor.starbull.data.global.AlertType
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Alert
import com.lanredor.starbull.data.repository.AlertRepository
import com.lanredor.starbull.utils.NotificationService

import java.util.ArrayList
import java.util.Observable
import java.util.Observer

class AlertViewModel : ViewModel(){

    private val mAlertList = MutableLiveData<List<Alert>>()
    var mAlerts = ArrayList<Alert>()
    private val getAlertsObserver = Observer { _: Observable?, _: Any? ->
        setAlertList()
    }

    init {
        mAlertList.value = emptyList()
        setAlertList()
        val notificationService = NotificationService.getInstance()
        notificationService.addObserver(Constants.GETALERTS_NOTIFICATION, getAlertsObserver)
    }

    /**
     * Copies the repository alerts and sorts them by id, highest first. When there are none, it
     * adds a single TYPE_EMPTY alert, so observers never receive an empty list.
     */
    fun setAlertList() {
        mAlerts.clear()
        mAlerts.addAll(AlertRepository.mAlerts)
        mAlerts.sortByDescending { it.id }
        if (mAlerts.isEmpty()) mAlerts.add(Alert(type = AlertType.TYPE_EMPTY))
        mAlertList.value = mAlerts
    }

    fun alertList() : MutableLiveData<List<Alert>> {
        return mAlertList
    }
}
