/*
 * Holds the cached mail list in LiveData plus an unread count. It loads the list from the server,
 * fills mail bodies on demand, marks mails read and inserts mails pushed from outside. List writes
 * use mMails.value, so they have to run on the main thread, where Retrofit delivers its callbacks
 * on Android. Each path that changes the list or the read state ends in postMails, which recounts
 * unread mails and posts the count. getMailBody and readMail update mails found by id in the
 * current list, so locally they change nothing for a mail that is not loaded.
 */
package com.lanredor.starbull.data.repository

import androidx.lifecycle.MutableLiveData
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Mail
import com.lanredor.starbull.data.model.response.GetMailResponse
import com.lanredor.starbull.data.model.response.GetMailsResponse
import com.lanredor.starbull.data.model.response.OperationResponse
import com.lanredor.starbull.utils.NotificationService
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Internal mails of the last month. Every change of the list or of the unread count posts
 * GetAllMails with the unread count.
 */
object MailRepository {

    /**
     * Starts as an empty list, so value is non-null from the start.
     */
    val mMails = MutableLiveData<List<Mail>>(ArrayList())

    /**
     * The JVM getter is renamed so it does not clash with getUnReadMails below; only postMails
     * sets the value.
     */
    @get:JvmName("unReadMailsCount")
    var unReadMails: Int = 0
        private set

    /**
     * True after a mail was pushed by Redis, until the list is loaded again or a mail is read.
     */
    var isNewMail: Boolean = false

    fun getUnReadMails(): Int = unReadMails

    fun getMailLastMonth() {
        // English locale keeps the digits and separators independent of the device language.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val calendar = Calendar.getInstance()
        // One calendar month back from now in the device time zone, so the window rolls with the
        // current time.
        calendar.add(Calendar.MONTH, -1)
        val fromDate = dateFormat.format(calendar.time)

        // The far-future upper bound leaves the range open at the end.
        RetrofitClient.apiInterface.getMails(fromDate, "9999-12-31 23:59:59")
            .enqueue(object : Callback<GetMailsResponse> {
                override fun onResponse(
                    call: Call<GetMailsResponse>,
                    response: Response<GetMailsResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        // Null data keeps the old list and the isNewMail flag, and posts nothing.
                        response.body()?.data?.let { data ->
                            isNewMail = false
                            mMails.value = ArrayList(data)
                            postMails()
                        }
                    } else {
                        AppManager.instance.showError(response.errorBody()?.string())
                    }
                }

                override fun onFailure(call: Call<GetMailsResponse>, t: Throwable) {
                    AppManager.instance.showError(t, null)
                }
            })
    }

    /**
     * Fetches the body of one mail into the cached mail, then calls back.
     */
    fun getMailBody(mailId: String, callback: RequestCallBack) {
        RetrofitClient.apiInterface.getMailBody(mailId)
            .enqueue(object : Callback<GetMailResponse> {
                override fun onResponse(
                    call: Call<GetMailResponse>,
                    response: Response<GetMailResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        // The body is copied onto the cached Mail found by id; if none matches,
                        // nothing is stored, but onSuccess still runs.
                        response.body()?.data?.let { data ->
                            getMailById(mailId.toInt())?.mailBody = data.mailBody
                        }
                        callback.onSuccess()
                    } else {
                        AppManager.instance.showError(response.errorBody()?.string(), callback)
                    }
                }

                override fun onFailure(call: Call<GetMailResponse>, t: Throwable) {
                    AppManager.instance.showError(t, callback)
                }
            })
    }

    fun getMailById(mailId: Int): Mail? {
        // Linear search of the current list; returns null when the list is empty or the id is
        // absent.
        return mMails.value?.find { it.mailId == mailId }
    }

    /**
     * Marks the mail read on the server, and locally once the server agrees.
     */
    fun readMail(mailId: Int) {
        RetrofitClient.apiInterface.readMail(mailId.toString())
            .enqueue(object : Callback<OperationResponse> {
                override fun onResponse(
                    call: Call<OperationResponse>,
                    response: Response<OperationResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        // The local flag changes only after the server accepts; a mail not in the
                        // list is skipped, but the count is still reposted.
                        getMailById(mailId)?.isRead = true
                        isNewMail = false
                        postMails()
                    } else {
                        AppManager.instance.showError(response.errorBody()?.string())
                    }
                }

                override fun onFailure(call: Call<OperationResponse>, t: Throwable) {
                    AppManager.instance.showError(t, null)
                }
            })
    }

    /**
     * Adds a mail pushed by Redis (the JSON text of the message's data) at the top of the list.
     */
    fun addNewMail(json: String) {
        // Gson fills a Mail from the raw JSON text, and malformed text throws here.
        val mail = Gson().fromJson(json, Mail::class.java)
        // Copies before inserting so observers receive a new list instance rather than a mutated
        // one.
        val mails = ArrayList(mMails.value ?: emptyList())
        mails.add(0, mail)
        isNewMail = true
        mMails.value = mails
        postMails()
    }

    /**
     * Example: three cached mails with one read give unReadMails 2, and 2 is posted as the
     * notification payload.
     */
    private fun postMails() {
        // A null list counts as zero unread.
        unReadMails = mMails.value?.count { !it.isRead } ?: 0
        NotificationService.getInstance()
            .postNotification(Constants.GETALLMAILS_NOTIFICATION, unReadMails)
    }
}
