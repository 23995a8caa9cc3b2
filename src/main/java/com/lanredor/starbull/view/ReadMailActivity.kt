/*
 * Shows one mail chosen by the "MailId" intent extra. It looks the mail up in MailRepository,
 * fills in the sender, subject and formatted date, renders the HTML body in a WebView with colors
 * that follow the night-mode preference, and then marks the mail as read. The options menu offers
 * reply, which opens MailComposerActivity with the subject, sender and body. It also offers
 * delete, which asks for confirmation and then calls the delete endpoint through Retrofit. On
 * success the mail is removed from the repository's list and the screen closes. The mail field is
 * set only inside setUpViews, so both menu actions rely on that method having run with a MailId
 * extra.
 */
package com.lanredor.starbull.view

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Mail
import com.lanredor.starbull.data.model.response.NewMailResponse
import com.lanredor.starbull.data.repository.MailRepository
import com.lanredor.starbull.databinding.ActivityReadMailBinding
import com.google.gson.GsonBuilder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReadMailActivity : BaseActivity() {

    private lateinit var binding: ActivityReadMailBinding
    /**
     * Holds the mail being shown, or an empty Mail() when the id is not found in the repository.
     */
    private lateinit var mail: Mail
    private lateinit var replyMenuItem: MenuItem
    private var deleteMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityReadMailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        setUpViews()
    }

    private fun setUpViews() {

        // For Arabic the navigation icon is replaced with the forward drawable.
        val isArabic = AppManager.instance.currentLanguage().equals("ar", ignoreCase = true)
        if(isArabic){
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }
        // Without the extra the method returns here, so every view stays empty, mail is never
        // assigned and the mail is not marked read.
        if (!intent.hasExtra("MailId")) return

        val mailId = intent.getIntExtra("MailId", 0)
        // The empty Mail() fallback lets the property reads below proceed, and readMail is still
        // called with the requested id.
        mail = MailRepository.getMailById(mailId) ?: Mail()

        // The stored date must match year-month-day hour:minute:second.millis. A string that does
        // not match throws ParseException, which is only logged, so tvDateTime keeps its layout
        // text.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
        try {
            val date = simpleDateFormat.parse(mail.mailDate)
            // The last argument is the HideMilliSecs server preference, which defaults to true
            // when unset.
            val dateTimeStr = AppManager.instance.formatSystemDateTime(
                    date,1,
                3,ATraderApp.prefs.pull(Constants.SELECTED_SERVER_HideMilliSecs, true)
            )
            binding.tvDateTime.text = dateTimeStr
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        binding.tvFrom.text = mail.senderUsername
        binding.tvSubject.text = mail.mailSubject

        val webSettings = binding.webViewMail.settings
        // Scripts in the mail body cannot run, while DOM storage and automatic image loading stay
        // on.
        webSettings.javaScriptEnabled = false
        webSettings.domStorageEnabled = true
        webSettings.loadsImagesAutomatically = true

        // The background is chosen here to contrast with the font color wrapped around the body
        // further down.
        if ( ATraderApp.prefs.pull(Constants.IS_Night_Mode, false) ) {
            binding.webViewMail.setBackgroundColor(this.getColor(R.color.black))
        } else {
            binding.webViewMail.setBackgroundColor(this.getColor(R.color.white))
        }

        if(AppManager.instance.currentLanguage().equals("ar", ignoreCase = true)){
            binding.tvFrom.gravity = Gravity.RIGHT
            binding.tvSubject.gravity = Gravity.RIGHT
        }

        // Tapped links never load inside the WebView directly.
        binding.webViewMail.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                // For http and https links a dialog asks for confirmation, and OK hands the URL to
                // an ACTION_VIEW intent. Returning true stops the WebView from navigating. Any
                // other scheme returns false, so the WebView handles it itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {

                    val alertDialog: AlertDialog =
                        AlertDialog.Builder(this@ReadMailActivity).create()
                    alertDialog.setTitle(AppManager.instance.currentServerName)
                    alertDialog.setMessage(getString(R.string.mail_open_link))
                    alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.btn_ok)
                    ) { dialog, id ->
                        val intent =
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view.context.startActivity(
                            intent
                        )
                    }
                    alertDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        getString(R.string.btn_cancel)
                    ) { dialog, id ->

                    }
                    alertDialog.show()
                    return true
                }
                return false
            }
        }

        val gsonBuilder = GsonBuilder()

        val gson = gsonBuilder.create()


        val data = mail.mailBody

        // The body is wrapped in a font tag, white in night mode and black otherwise, and loaded
        // as UTF-8 HTML with no base URL and no history URL.
        if ( ATraderApp.prefs.pull(Constants.IS_Night_Mode, false) ) {
            val mimeType = "text/html; charset=utf-8"
            val encoding = "UTF-8"
            val htmlString = "<font color='white'> $data</font>"
            binding.webViewMail.loadDataWithBaseURL(null, htmlString, mimeType, encoding, null)
        } else {
            val mimeType = "text/html; charset=utf-8"
            val encoding = "UTF-8"
            val htmlString = "<font color='black'> $data</font>"
            binding.webViewMail.loadDataWithBaseURL(null, htmlString, mimeType, encoding, null)
        }

        // Marks the mail read only after every view has been filled.
        MailRepository.readMail(mailId)
    }

    /**
     * Inflates the night-mode variant of the menu when that preference is on. The reply item is
     * kept only when the framework passes a non-null menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
            menuInflater.inflate(R.menu.menu_read_mail_night, menu)
        } else {
            menuInflater.inflate(R.menu.menu_read_mail, menu)
        }
        menu?.let { replyMenuItem = it.findItem(R.id.reply_mail) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when(item.itemId) {
            android.R.id.home -> {finish(); return true}

            // Deletion happens only from the OK button, and it uses the id stored on the loaded
            // mail rather than the intent extra.
            R.id.delete_mail -> {
                val alertDialog: AlertDialog =
                    AlertDialog.Builder(this@ReadMailActivity).create()
                alertDialog.setTitle(getString(R.string.mails_delete))
                alertDialog.setMessage(getString(R.string.mail_delete_alert_content))
                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.btn_ok)
                ) { dialog, id ->
                    deleteMail(mail.mailId)
                }
                alertDialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.btn_cancel)
                ) { dialog, id ->

                }
                alertDialog.show()
            }

            R.id.reply_mail -> {

                // Mails whose sender is exactly "system" cannot be answered, so a message dialog
                // is shown instead of the composer.
                if(mail.senderUsername == "system") {
                    commonOkDialog(
                        AppManager.instance.currentServerName,
                        getString(R.string.composer_unable_reply), null
                    ).show()
                } else {

                        val intent =
                            Intent(this@ReadMailActivity, MailComposerActivity::class.java)
                        intent.putExtra("MailSubject", mail.mailSubject)
                        intent.putExtra("MailTo", mail.senderUsername)
                        intent.putExtra("MailBody", mail.mailBody)
                        startActivity(intent)

                }
            }

            else -> return true
        }

        // Delete and reply reach this call after handling the item, so their result comes from the
        // superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Delete Mail
     */

    fun deleteMail(mailId: Int) {

        // The progress HUD appears before the asynchronous request and is hidden in both
        // callbacks.
        showProgressHUD()

        val call: Call<NewMailResponse> =
            RetrofitClient.getApiInterface().deleteMail(mailId.toString())
        call.enqueue(object : Callback<NewMailResponse?> {
            override fun onResponse(
                call: Call<NewMailResponse?>,
                response: Response<NewMailResponse?>
            ) {
                hideProgressHUD()

                when (response.code()) {

                    // Only a 200 or 201 response whose body carries non-null data removes the mail
                    // and closes the screen. A success response without data leaves the screen
                    // open and shows no error.
                    200, 201 -> {
                        val newMailResponse: NewMailResponse? = response.body()
                        if (newMailResponse?.data != null) {
                            // The cast requires the LiveData value to be an ArrayList. The mail is
                            // removed by equality, and reassigning the value notifies observers of
                            // the list.
                            val list = MailRepository.mMails.value as ArrayList<Mail>
                            list.remove(mail)
                            MailRepository.mMails.value = list
                            finish()
                        }
                    }

                    else -> AppManager.instance.showError(response.errorBody()?.string())
                }
            }

            // On a network or conversion failure the throwable's text is passed to the error
            // display.
            override fun onFailure(call: Call<NewMailResponse?>, t: Throwable) {
                hideProgressHUD()

                AppManager.instance.showError(t.toString())
            }
        })
    }

}
