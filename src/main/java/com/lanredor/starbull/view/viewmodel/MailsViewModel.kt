/*
 * Mirrors the mail list held by MailRepository into LiveData for the UI. It copies that list once
 * at construction and again whenever the observer registered for the all-mails notification fires,
 * so observers of mailList see the repository's latest contents.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Mail
import com.lanredor.starbull.data.repository.MailRepository
import com.lanredor.starbull.utils.NotificationService
import java.util.Observer

class MailsViewModel : ViewModel() {
    private var mMailsList = MutableLiveData<List<Mail>>()
    val mailList: LiveData<List<Mail>>
        get() = mMailsList
    private val mails = ArrayList<Mail>()

    private val getMailsObserver = Observer { _, _ ->
        setMails()
    }

    init {
        NotificationService.getInstance().addObserver(
            Constants.GETALLMAILS_NOTIFICATION,
            getMailsObserver
        )
        setMails()
    }

    fun setMails() {
        mails.clear()
        MailRepository.mMails.value?.let { mails.addAll(it) }
        // Each refresh publishes the same reused list instance.
        mMailsList.value = mails
    }

}
