package com.lanredor.starbull.utils

import java.util.Observable
import java.util.Observer

/**
 * An in-process notification bus. Observers register under a notification name (for example
 * "com.lanredor.starbull.GetFS") and are called, on the posting thread, with the name's
 * Observable and the posted argument. Adding the same observer twice under one name keeps one
 * registration.
 */
class NotificationService private constructor() {

    private class Notification : Observable() {
        fun post(arg: Any?) {
            setChanged()
            notifyObservers(arg)
        }
    }

    private val notifications = HashMap<String, Notification>()

    fun addObserver(name: String, observer: Observer) {
        synchronized(notifications) {
            notifications.getOrPut(name) { Notification() }.addObserver(observer)
        }
    }

    fun removeObserver(name: String, observer: Observer) {
        synchronized(notifications) {
            notifications[name]?.deleteObserver(observer)
        }
    }

    fun postNotification(name: String, arg: Any?) {
        val notification = synchronized(notifications) { notifications[name] } ?: return
        notification.post(arg)
    }

    companion object {
        @JvmField
        val instance = NotificationService()

        fun getInstance(): NotificationService = instance
    }
}
