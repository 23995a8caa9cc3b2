/*
 * Drives the mail screens end to end under Robolectric against an in-process backend: mails are
 * delivered or published on the backend side, the demo user logs in, and the tests then read the
 * drawer badge, snackbars, list rows, read screen, composer and server store. Helpers must run in
 * order: login sets main, openMails needs main and sets rv, and rows, rowOf and badge need those.
 * Subjects carry a per-instance tag so lookups by subject find only this test's mails, and backend
 * maps are read and written under the State lock.
 */
package com.lanredor.starbull.alerts

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import backend.Feed
import backend.Mails
import com.google.gson.JsonObject
import backend.State
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.alerts.Screens.row
import com.lanredor.starbull.alerts.Screens.text
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.MailRepository
import com.lanredor.starbull.view.MailComposerActivity
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.ReadMailActivity
import com.lanredor.starbull.view.fragment.MailsFragment
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.util.getDrawerItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MailsTest {
    /**
     * Set by login; every helper that reads the screen needs it first.
     */
    private lateinit var main: MainActivity
    /**
     * Set by openMails; rows() reads it, so openMails must run before any row lookup.
     */
    private lateinit var rv: RecyclerView
    /**
     * The last six digits of the nano clock, added to subjects; one test also builds an Int mail
     * id from "990" plus this tag, at most 990999999, which still fits in Int.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    /**
     * Starts the backend if needed, then delivers under the State lock with a timestamp ageMillis
     * in the past; the result of Mails.deliver is returned and reused by the tests as a JSON mail.
     */
    private fun deliver(to: String, from: String, subject: String, body: String, ageMillis: Long = 0) =
        AppDriver.startBackEnd().let { synchronized(State) { Mails.deliver(to, from, subject, body, System.currentTimeMillis() - ageMillis) } }

    /**
     * All server-side mails whose subject matches exactly; used to check read flags, deletion and
     * how many copies a send made.
     */
    private fun serverMails(subject: String) = synchronized(State) { Mails.mails.values.filter { it["mailSubject"].asString == subject } }

    private fun login(user: String = "demo", pw: String = "demo123") {
        AppDriver.startBackEnd()
        // The cast fails if login lands anywhere but the main screen.
        main = AppDriver.login(user, pw) as MainActivity
        AppDriver.awaitRedis()
    }

    private fun openMails() {
        // Passing true fires the drawer's selection listener, which is what brings in the mails
        // fragment.
        main.binding.slider.setSelection(Constants.NAV_ID_MAILS, true)
        assertTrue(AppDriver.idleUntil { main.supportFragmentManager.fragments.any { it is MailsFragment && it.isVisible } })
        rv = main.supportFragmentManager.fragments.first { it is MailsFragment }.requireView().requireViewById<RecyclerView>(R.id.rv_mails)
    }

    /**
     * With no adapter yet the count is 0 and the list is empty; each row is laid out through
     * Screens.row before it is read.
     */
    private fun rows() = (0 until (rv.adapter?.itemCount ?: 0)).map { row(rv, it) }
    private fun rowOf(subject: String) = rows().firstOrNull { text(it, R.id.tv_subject) == subject }
    /**
     * Badge text of the mails drawer item, or null when it shows no badge; compared as text
     * against the unread count.
     */
    private fun badge() = (main.binding.slider.getDrawerItem(Constants.NAV_ID_MAILS) as PrimaryDrawerItem).badge?.textString?.toString()

    @Test
    fun mailListShowsLastMonthWithUnreadBadge() {
        // 40 days back is 40*24*3600*1000 = 3,456,000,000 ms, beyond Int range, hence the Long
        // literal; it must fall outside the list's last-month window.
        deliver("demo", "support", "Old newsletter $tag", "<p>old</p>", 40L * 24 * 3600 * 1000)
        // One minute old and flagged read on the returned object, so it lists below Fresh news
        // with no unread marker.
        deliver("demo", "dealing", "Read notice $tag", "<p>read</p>", 60_000).addProperty("isRead", true)
        deliver("demo", "trader", "Fresh news $tag", "<p>fresh</p>")
        login()
        // the drawer counts the unread mails of the list
        assertTrue(AppDriver.idleUntil { MailRepository.mMails.value!!.any { it.mailSubject == "Fresh news $tag" } })
        val unread = MailRepository.mMails.value!!.count { !it.isRead }
        assertTrue(AppDriver.idleUntil { badge() == unread.toString() })
        // a mail arriving (token 60) away from the mails screen: a snackbar and the badge tell
        val arrived = deliver("demo", "trader", "Just arrived $tag", "<p>hi</p>")
        // Publishes on the message queue in the shape the app listens for: a token, an affected id
        // and the mail itself under data.
        Feed.publish("messageQueue", JsonObject().apply {
            addProperty("FUNCTION_TOKEN", "60"); addProperty("AFFECTED_ID", "1001"); add("data", arrived)
        }.toString())
        assertTrue(AppDriver.idleUntil { badge() == (unread + 1).toString() })
        // The snackbar text carries the total unread count, not just the one new mail.
        assertTrue(Screens.snackbars(main).contains("New mail: ${unread + 1}"))

        openMails()
        assertTrue(AppDriver.idleUntil { rowOf("Fresh news $tag") != null })
        val rows = rows()
        // Newest first: the pushed mail comes ahead of the one delivered just before login.
        assertEquals("Just arrived $tag", text(rows[0], R.id.tv_subject))
        assertEquals("Fresh news $tag", text(rows[1], R.id.tv_subject))
        assertEquals("trader", text(rows[1], R.id.tv_sender))
        val dates = rows.map { text(it, R.id.tv_date) }
        // The date texts must already be in descending order when compared as strings.
        assertEquals(dates.sortedDescending(), dates)
        assertNull(rowOf("Old newsletter $tag"))
        // Every unread mail in the repository, plus the pushed one, shows its unread dot.
        assertEquals(unread + 1, rows.count { it.requireViewById<View>(R.id.v_unread).visibility == View.VISIBLE })
        assertEquals(Typeface.BOLD, rows[0].requireViewById<TextView>(R.id.tv_subject).typeface.style)
        val read = rowOf("Read notice $tag")!!
        assertEquals(View.INVISIBLE, read.requireViewById<View>(R.id.v_unread).visibility)
        assertEquals(Typeface.NORMAL, read.requireViewById<TextView>(R.id.tv_subject).typeface?.style ?: Typeface.NORMAL)
    }

    @Test
    fun readMailMarksItReadRepliesAndDeletes() {
        val subject = "Lot sizes $tag"
        // A full HTML page with two paragraphs; the reply quote further down keeps only the first.
        deliver("demo", "trader", subject, "<!DOCTYPE html><html><body><p>Minimum lot is 0.01.</p><p>Max 10.</p></body></html>")
        login()
        openMails()
        assertTrue(AppDriver.idleUntil { rowOf(subject) != null })
        // Taken before opening the mail so the drop by exactly one can be checked once it is
        // marked read.
        val unreadBefore = MailRepository.getUnReadMails()
        rowOf(subject)!!.performClick()
        val read = Screens.next(main) as ReadMailActivity
        assertEquals("trader", read.requireViewById<TextView>(R.id.tv_from).text.toString())
        assertEquals(subject, read.requireViewById<TextView>(R.id.tv_subject).text.toString())
        // The HTML the read screen handed to the WebView, as Robolectric's shadow recorded it; the
        // page itself serves as the failure message.
        val page = shadowOf(read.requireViewById<WebView>(R.id.web_view_mail)).lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains("<p>Minimum lot is 0.01.</p>"))
        assertFalse(read.requireViewById<WebView>(R.id.web_view_mail).settings.javaScriptEnabled)
        // marked read on the server, in the list and in the count
        assertTrue(AppDriver.idleUntil { serverMails(subject).single()["isRead"].asBoolean })
        assertTrue(AppDriver.idleUntil { rowOf(subject)?.requireViewById<View>(R.id.v_unread)?.visibility == View.INVISIBLE })
        assertEquals(unreadBefore - 1, MailRepository.getUnReadMails())

        // reply: to the sender, "RE:" and the first paragraph quoted
        shadowOf(read).clickMenuItem(R.id.reply_mail)
        val reply = Screens.next(read) as MailComposerActivity
        assertEquals("trader", reply.requireViewById<EditText>(R.id.et_mail_users).text.toString())
        assertEquals("RE:$subject", reply.requireViewById<EditText>(R.id.et_mail_subject).text.toString())
        // The quote is a blank line, a header, a blank line, then a space and the text of the
        // first paragraph only, with its tags gone.
        assertEquals("\n\n-----Original Body-----\n\n Minimum lot is 0.01.", reply.requireViewById<EditText>(R.id.et_mail_content).text.toString())

        // delete, after confirming
        shadowOf(read).clickMenuItem(R.id.delete_mail)
        val confirm = Screens.latestDialog()!!
        assertEquals("Do you want to delete this mail?", Screens.dialogMessage(confirm))
        // Only the positive button deletes; the read screen then finishes on its own.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.idleUntil { read.isFinishing })
        // Read without waiting: the mail must already be gone from the server by the time the
        // screen finishes.
        assertTrue(serverMails(subject).isEmpty())
        assertTrue(AppDriver.idleUntil { rowOf(subject) == null })
    }

    @Test
    fun writtenMailReachesEachAddressee() {
        val subject = "Meeting $tag"
        login()
        openMails()
        shadowOf(main).clickMenuItem(R.id.write_mail)
        val composer = Screens.next(main) as MailComposerActivity
        // Comma-separated addressees; demo sends to itself so its own copy can be watched
        // arriving.
        composer.requireViewById<EditText>(R.id.et_mail_users).setText("trader,demo")
        composer.requireViewById<EditText>(R.id.et_mail_subject).setText(subject)
        // Angle brackets, a newline and a surrogate-pair emoji, to check how the body is encoded
        // for the server.
        composer.requireViewById<EditText>(R.id.et_mail_content).setText("See you at <10>\ntomorrow \uD83D\uDE42")
        composer.requireViewById<View>(R.id.btn_send).performClick()
        assertTrue(AppDriver.idleUntil { composer.isFinishing })
        val copies = serverMails(subject)
        assertEquals(2, copies.size)
        // Brackets become entities, the newline becomes <br>, and the two UTF-16 units of the
        // emoji become one decimal entity; only the first copy's body is checked.
        assertEquals("See you at &lt;10&gt;<br>tomorrow &#128578;", copies[0]["mailBody"].asString)
        // the copy to demo arrives (token 60) on top of the list, unread
        assertTrue("" + MailRepository.mMails.value?.map { it.mailSubject } + rows().map { text(it, R.id.tv_subject) },
            AppDriver.idleUntil { rows().firstOrNull()?.let { text(it, R.id.tv_subject) } == subject })
        assertEquals("demo", text(rows()[0], R.id.tv_sender))
        assertEquals(View.VISIBLE, rows()[0].requireViewById<View>(R.id.v_unread).visibility)
    }

    @Test
    fun composerChecksAndReplyQuoting() {
        login()
        // Starts the composer straight from an intent; a null body leaves the MailBody extra out
        // rather than putting null.
        fun composer(body: String?, subject: String = "", to: String = "") = AppDriver.start(
            Intent(RuntimeEnvironment.getApplication(), MailComposerActivity::class.java)
                .putExtra("MailSubject", subject).putExtra("MailTo", to).apply { body?.let { putExtra("MailBody", it) } }
        ) as MailComposerActivity
        fun content(c: MailComposerActivity) = c.requireViewById<EditText>(R.id.et_mail_content).text.toString()
        // a body that is not an HTML page is quoted whole; none leaves the message empty
        assertEquals("\n\n-----Original Body-----\n\n plain <b>text</b>", content(composer("plain <b>text</b>", "Hi", "trader")))
        // For a page, only the inner text is quoted, without tags.
        assertEquals("\n\n-----Original Body-----\n\n Hi there", content(composer("<!DOCTYPE html><html><body><div>Hi there</div></body></html>")))
        val fresh = composer(null)
        assertEquals("", content(fresh))
        assertEquals("", fresh.requireViewById<EditText>(R.id.et_mail_subject).text.toString())
        // started with no extras at all, the fields stay blank too
        val bare = AppDriver.start(Intent(RuntimeEnvironment.getApplication(), MailComposerActivity::class.java))
        assertEquals(listOf("", ""), listOf(R.id.et_mail_users, R.id.et_mail_subject).map { bare.requireViewById<EditText>(it).text.toString() })
        // checks in order: recipients, subject, message; then the server's refusal
        val send = fresh.requireViewById<View>(R.id.btn_send)
        // Each click stops at the first empty field and reports it in a dialog; filling the fields
        // one by one walks through the order.
        send.performClick()
        assertEquals("Please enter the recipients.", Screens.dialogMessage(Screens.latestDialog()))
        fresh.requireViewById<EditText>(R.id.et_mail_users).setText("nobody")
        send.performClick()
        assertEquals("Please enter a subject.", Screens.dialogMessage(Screens.latestDialog()))
        fresh.requireViewById<EditText>(R.id.et_mail_subject).setText("Hello")
        send.performClick()
        assertEquals("Please enter a message.", Screens.dialogMessage(Screens.latestDialog()))
        fresh.requireViewById<EditText>(R.id.et_mail_content).setText("Hi")
        send.performClick()
        // An unknown addressee passes the local checks and is refused by the server as a toast;
        // the composer stays open.
        assertTrue(AppDriver.idleUntil { ShadowToast.showedToast("User not found: nobody") })
        assertFalse(fresh.isFinishing)

        // system mails cannot be answered; a mail pushed by the server goes on top and counts as unread
        val unread = MailRepository.getUnReadMails()
        // A mail pushed as JSON text with id "990" plus tag, sender system and no body; it must
        // land at index 0 and add one to the unread count.
        MailRepository.addNewMail("{\"mailId\":990$tag,\"mailDate\":\"2030-01-01 00:00:00.000\",\"senderUsername\":\"system\",\"mailSubject\":\"Notice $tag\",\"isRead\":false}")
        assertEquals("Notice $tag", MailRepository.mMails.value!![0].mailSubject)
        assertEquals(unread + 1, MailRepository.getUnReadMails())
        val read = AppDriver.start(Intent(RuntimeEnvironment.getApplication(), ReadMailActivity::class.java).putExtra("MailId", ("990$tag").toInt()))
        shadowOf(read).clickMenuItem(R.id.reply_mail)
        assertEquals("System mails cannot be answered.", Screens.dialogMessage(Screens.latestDialog()))
        // The refusal dialog takes the place of starting the composer.
        assertNull(shadowOf(read).nextStartedActivity)
    }
}
