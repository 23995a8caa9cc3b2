/*
 * Screen for composing and sending a mail: it checks recipients, subject and content, HTML-escapes
 * the content and posts it through the Retrofit API, and closes once the server returns data. When
 * opened with intent extras, it prefills a reply by prefixing the subject with "RE:", filling in
 * the recipient and quoting the earlier body. setupViews must run after the binding is inflated in
 * onCreate, since every view access goes through it.
 */
package com.lanredor.starbull.view

import android.os.Bundle
import android.view.MenuItem
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.response.NewMailResponse
import com.lanredor.starbull.databinding.ActivityMailComposerBinding
import org.jsoup.Jsoup
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MailComposerActivity : BaseActivity() {

    private lateinit var binding: ActivityMailComposerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMailComposerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        setupViews()
    }

    fun setupViews() {
        // For Arabic the navigation icon is swapped for ic_forward; other languages keep the
        // default.
        val isArabic = AppManager.getInstance().currentLanguage().equals("ar", true)
        if (isArabic)
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)

        binding.etMailSubject.setHint(R.string.composer_subject)
        binding.etMailUsers.setHint(R.string.mail_to_users)
        binding.etMailContent.setHint(R.string.composer_content)
        binding.btnSend.setOnClickListener {
            val recipients = binding.etMailUsers.text.toString()
            // Recipients are comma-separated and not trimmed, so "a, b" gives ["a", " b"]; an
            // empty field splits into [""], which is why the list is cleared before the size
            // check.
            val users = ArrayList(recipients.split(","))
            if (binding.etMailUsers.text.toString().length == 0)
                users.clear()
            if (users.size == 0) {
                val errText = getString(R.string.composer_error_recipients)
                showErrorDialog(errText)
                return@setOnClickListener
            } else if (binding.etMailSubject.text.toString().length == 0) {
                val errText = getString(R.string.composer_error_subject)
                showErrorDialog(errText)
                return@setOnClickListener
            } else if (binding.etMailContent.text.toString().length == 0) {
                val errText = getString(R.string.composer_error_content)
                showErrorDialog(errText)
                return@setOnClickListener
            }
            // Only the content is escaped; the subject is sent as typed.
            sendMail(
                binding.etMailSubject.text.toString(),
                escape(binding.etMailContent.text.toString()),
                users
            )
        }
        setContentField()
    }

    private fun setContentField() {
        // toString turns a missing extra into the text "null", which the check below treats as no
        // body.
        var mailBody = intent.getStringExtra("MailBody").toString()
        val replyToSubject = intent.getStringExtra("MailSubject").orEmpty()
        val replyToUsername = intent.getStringExtra("MailTo").orEmpty()

        if (replyToSubject.isNotEmpty())
            binding.etMailSubject.setText("RE:$replyToSubject")
        if (replyToUsername.isNotEmpty())
            binding.etMailUsers.setText(replyToUsername)

        if (mailBody.isNotEmpty() && !mailBody.equals("null", true)) {
            // A body containing "DOCTYPE" is treated as HTML, and only the text of its first <p>
            // element (of its body when it has none) is quoted.
            if (mailBody.contains("DOCTYPE")) {
                val doc = Jsoup.parse(mailBody)
                val body = doc.getElementsByTag("p").first()
                mailBody = (body ?: doc.body()).text()
                // The quoted text sits below two blank lines, leaving room at the top for the
                // reply.
                binding.etMailContent.setText(String.format("\n\n-----Original Body-----\n\n %s", mailBody))
            } else
                binding.etMailContent.setText(String.format("\n\n-----Original Body-----\n\n %s", mailBody))
        }
    }

    private fun sendMail(subject: String, content: String, usernames: ArrayList<String>) {
        // The progress HUD stays up until either callback runs, and both callbacks hide it first.
        showProgressHUD()
        val form = DataModel.NewMailForm(content, subject, usernames)
        val call = RetrofitClient.apiInterface.newMail(form)
        call.enqueue(object : Callback<NewMailResponse> {
            override fun onResponse(
                call: Call<NewMailResponse>,
                response: Response<NewMailResponse>
            ) {
                hideProgressHUD()
                when (response.code()) {
                    200, 201 -> {
                        // A 200 or 201 response with no data leaves the screen open with no
                        // message.
                        if (response.body()?.data != null)
                            finish()
                    }
                    else -> {
                        // Any other status shows the raw error body text, which may be null.
                        AppManager.getInstance().showError(response.errorBody()?.string())
                    }
                }
            }

            override fun onFailure(call: Call<NewMailResponse>, t: Throwable) {
                hideProgressHUD()
                AppManager.getInstance().showError(t.toString())
            }
        })
    }

    /**
     * Produces HTML-escaped String
     */
    private fun escape(s: String): String {
        // Spaces alternate between ' ' and "&nbsp;", so runs of spaces survive HTML whitespace
        // collapsing. For example, three spaces become " &nbsp; ". Newlines become <br>, and
        // non-ASCII chars become numeric references, so 'é' becomes "&#233;".
        val out = StringBuilder()
        // Tracks whether the previous char was a plain space, so the next space in the run becomes
        // &nbsp;.
        var lastWasBlankChar = false
        for ((i, c) in s.withIndex()) {
            if (c == ' ') {
                if (lastWasBlankChar) {
                    lastWasBlankChar = false
                    out.append("&nbsp;")
                } else {
                    lastWasBlankChar = true
                    out.append(' ')
                }
            } else {
                lastWasBlankChar = false
                when {
                    c == '<' -> out.append("&lt;")
                    c == '>' -> out.append("&gt;")
                    c == '&' -> out.append("&amp;")
                    c == '"' -> out.append("&quot;")
                    c == '\n' -> out.append("<br>")
                    // A tab becomes three non-breaking spaces separated by two plain ones.
                    c == '\t' -> out.append("&nbsp; &nbsp; &nbsp;")
                    c.toInt() < 128 -> out.append(c)
                    // For a surrogate pair, the high half reaches the else branch, where
                    // codePointAt reads the whole pair, so U+1F600 becomes "&#128512;"; the low
                    // half is then skipped here.
                    Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(s[i - 1]) -> {}
                    else -> out.append("&#").append(s.codePointAt(i).toString()).append(";")
                }
            }
        }
        return out.toString()
    }

    /**
     * The toolbar's up button just closes the composer.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
