package com.lanredor.starbull.alerts

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.jaredrummler.materialspinner.MaterialSpinner
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.alerts.Screens.row
import com.lanredor.starbull.alerts.Screens.text
import com.lanredor.starbull.data.model.Alert
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.interfaces.AlertItemClickListener
import com.lanredor.starbull.view.AddAlertActivity
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.adapter.AlertAdapter
import com.lanredor.starbull.view.fragment.AlertFragment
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
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private lateinit var main: MainActivity
    private lateinit var rv: RecyclerView
    /**
     * A getter, so each use reads the adapter the list holds at that moment rather than one
     * captured once.
     */
    private val adapter get() = rv.adapter as AlertAdapter

    /**
     * Every helper below reads main and rv, so this must run first; waiting on Redis makes later
     * feed-driven checks meaningful.
     */
    private fun openAlerts() {
        val (m, f) = Screens.open<AlertFragment>(Constants.NAV_ID_ALERT)
        main = m
        rv = f.requireView().requireViewById<RecyclerView>(R.id.rv_alerts)
        AppDriver.awaitRedis()
    }

    /**
     * Gives -1 when the alert is gone or hidden by the search, so tests use the sign to mean
     * listed or not.
     */
    private fun position(id: Long) = adapter.filteredList.indexOfFirst { it.id == id }
    /**
     * Resolves the position afresh on each call, so it stays right after a reload reorders or
     * shrinks the list.
     */
    private fun rowOf(id: Long): View = row(rv, position(id))
    /**
     * Waits up to idleUntil's default of ten seconds, enough for the first load or a reload to
     * bring the alert in.
     */
    private fun awaitRow(id: Long) = assertTrue("alert $id listed", AppDriver.idleUntil { position(id) >= 0 })

    /** Taps the alert's row, then "Update" in its menu; returns the form that opens. */
    private fun edit(id: Long): AddAlertActivity {
        rowOf(id).performClick()
        // The short idle lets the click's menu dialog show before latestDialog picks it up.
        AppDriver.idleFor(100)
        Screens.latestDialog()!!.requireViewById<View>(R.id.ll_update).performClick()
        return Screens.next(main) as AddAlertActivity
    }

    /**
     * Fails the test unless the form finishes, which is the only sign here that the app accepted
     * the input.
     */
    private fun submit(form: AddAlertActivity) {
        form.requireViewById<View>(R.id.bSubmit).performClick()
        assertTrue("form closes", AppDriver.idleUntil { form.isFinishing })
    }

    /**
     * Compares icons by the resource id their drawable was created from, so on and off can be told
     * apart.
     */
    private fun imageOf(row: View) = shadowOf((row.requireViewById<ImageView>(R.id.img_enable)).drawable).createdFromResId

    @Test
    fun alertsListShowsStateTogglesAndDeletes() {
        // Written on the back end before the screen opens, so both alerts arrive with the first
        // load.
        val price = Screens.serverAlert("1001", 2, 1, 1, 1.23456, 0, true)
        val freq = Screens.serverAlert("1001", 3, 0, 0, 0.0, 15, false)
        openAlerts()
        awaitRow(price); awaitRow(freq)
        // The two spaces after the comma are part of the row text and must be kept in the expected
        // strings.
        assertEquals("EURUSD,  Bid > 1.23456", text(rowOf(price), R.id.tv_script))
        assertEquals("Last hit: N/A", text(rowOf(price), R.id.tv_hit_date))
        assertEquals(R.drawable.alert_on, imageOf(rowOf(price)))
        assertEquals("GBPUSD,  Every 15 minutes", text(rowOf(freq), R.id.tv_script))
        assertEquals(R.drawable.alert_off, imageOf(rowOf(freq)))

        // enable the frequency alert through its update form
        val form = edit(freq)
        val enable = form.requireViewById<CheckBox>(R.id.ib_check)
        assertFalse(enable.isChecked)
        enable.isChecked = true
        submit(form)
        assertTrue(AppDriver.idleUntil { imageOf(rowOf(freq)) == R.drawable.alert_on })
        // Checking the back end's stored flag as well as the icon proves the update reached the
        // server, not only the row.
        assertTrue(Screens.serverAlertOf("1001", freq)!!["enable"].asBoolean)

        // select the price alert and delete it
        rowOf(price).requireViewById<CheckBox>(R.id.cb_alert).performClick()
        // its row bound to another alert, as a recycled row is, leaves the check on it
        adapter.bindViewHolder(rv.getChildViewHolder(rowOf(price)), position(freq))
        // The confirm message below names only the price alert, so the selection followed the
        // alert and not the rebound row.
        main.requireViewById<View>(R.id.tv_delete).performClick()
        val confirm = Screens.latestDialog()!!
        assertEquals("Do you want to delete these alerts?\n#$price, ", Screens.dialogMessage(confirm))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.idleUntil { position(price) < 0 })
        assertTrue(position(freq) >= 0)
        // Gone from the server list too, so the deletion was sent and not just applied to the
        // screen.
        assertNull(Screens.serverAlertOf("1001", price))

        // delete one alert from its menu
        rowOf(freq).performClick()
        AppDriver.idleFor(100)
        Screens.latestDialog()!!.requireViewById<View>(R.id.ll_delete).performClick()
        val one = Screens.latestDialog()!!
        assertEquals("Do you want to delete this alert?\nGBPUSD, Every 15 minutes", Screens.dialogMessage(one))
        one.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.idleUntil { position(freq) < 0 })
        assertNull(Screens.serverAlertOf("1001", freq))
    }

    @Test
    fun alertListSearchAndSelectAll() {
        val gbp = Screens.serverAlert("1001", 3, 2, 2, 1.1, 0, true)
        val eur = Screens.serverAlert("1001", 2, 1, 1, 1.2, 0, true)
        openAlerts()
        awaitRow(gbp); awaitRow(eur)
        // the search keeps the alerts whose symbol name holds the text, in any case
        main.requireViewById<androidx.appcompat.widget.SearchView>(R.id.search_alert).setQuery("gbp", false)
        assertTrue(AppDriver.idleUntil { position(eur) < 0 && position(gbp) >= 0 })
        assertTrue(adapter.filteredList.all { it.currency.name == "GBPUSD" })
        // Select checks every alert, also those the search hides, and they are all offered for deletion
        val select = main.requireViewById<TextView>(R.id.tv_select)
        select.performClick()
        assertTrue(AppDriver.idleUntil { rowOf(gbp).requireViewById<CheckBox>(R.id.cb_alert).isChecked })
        // The label switches to its opposite once everything is checked, and back after the second
        // click.
        assertEquals("Unselect all", select.text.toString())
        main.requireViewById<View>(R.id.tv_delete).performClick()
        val confirm = Screens.latestDialog()!!
        assertTrue(Screens.dialogMessage(confirm).contains("#$eur, "))
        // Cancelling keeps both alerts, as the final check against the server list shows.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        select.performClick()
        assertTrue(AppDriver.idleUntil { !rowOf(gbp).requireViewById<CheckBox>(R.id.cb_alert).isChecked })
        assertEquals("Select all", select.text.toString())
        assertTrue(Screens.serverAlertOf("1001", eur) != null)
    }

    @Test
    fun searchPassesOverAnAlertWhoseSymbolHasNoName() {
        // Gson sets name to null by reflection, so the filter meets a null name even where the
        // Kotlin type would not allow one.
        val nameless = Alert().apply { currency = Gson().fromJson("{\"name\":null}", Symbol::class.java) }
        val eur = Alert().apply { currency = Symbol(name = "EURUSD") }
        val none = object : AlertItemClickListener { override fun onCellClickListener(alert: Alert, position: Int) {} }
        // Built alone with a listener that does nothing, so only the filter is exercised and no
        // screen is needed.
        val adapter = AlertAdapter(arrayListOf(nameless, eur), none, RecyclerView(RuntimeEnvironment.getApplication()))
        // The filter's results come back on the main looper, hence the idle loop before comparing.
        adapter.filter.filter("eur")
        assertTrue(AppDriver.idleUntil { adapter.filteredList == listOf(eur) })
    }

    @Test
    fun newAndEditedAlertsOfEachKind() {
        val usd = Screens.serverAlert("1001", 1, 1, 1, 1.0, 0, true)
        openAlerts()
        awaitRow(usd)
        // Ids present before adding; each new alert is then found as the first id outside this
        // set.
        val before = adapter.filteredList.map { it.id }.toSet()
        shadowOf(main).clickMenuItem(R.id.add_item)
        var form = Screens.next(main) as AddAlertActivity
        val eurusd = SymbolsRepository.getSymbolByName("EURUSD")!!
        assertEquals("EURUSD", form.requireViewById<TextView>(R.id.atv_symbol).text.toString())
        val bid = form.requireViewById<TextView>(R.id.tv_bid_val)
        // The form shows the bid with spread at five decimals in the US locale; the ask below is
        // checked the same way.
        assertEquals(String.format(Locale.US, "%.5f", eurusd.bidWithSpread), bid.text.toString())
        val shown = bid.text.toString()
        // Passes on any change of the shown bid, proving the form follows the feed; eight seconds
        // allows several one-second publishes.
        assertTrue("bid follows the feed", AppDriver.idleUntil(8000) { bid.text.toString() != shown })
        assertEquals(String.format(Locale.US, "%.5f", eurusd.askWithSpread), form.requireViewById<TextView>(R.id.tv_ask_val).text.toString())

        // an empty price is refused with the code's message
        val atPrice = form.requireViewById<EditText>(R.id.et_at_price)
        atPrice.setText("")
        form.requireViewById<View>(R.id.bSubmit).performClick()
        // A refused submit leaves the form open, which the next assertion checks.
        assertEquals("Please enter a valid price.", Screens.dialogMessage(Screens.latestDialog()))
        assertFalse(form.isFinishing)

        // a price alert: ask less than 1.5
        form.requireViewById<MaterialSpinner>(R.id.spinner_type).selectedIndex = 1
        form.requireViewById<MaterialSpinner>(R.id.spinner_condition).selectedIndex = 1
        atPrice.setText("1.5")
        submit(form)
        var price = 0L
        // Assigns inside the condition so the found id is still held once the wait succeeds.
        assertTrue(AppDriver.idleUntil { price = adapter.filteredList.firstOrNull { it.id !in before }?.id ?: 0L; price > 0 })
        assertEquals("EURUSD,  Ask < 1.50000", text(rowOf(price), R.id.tv_script))

        // a frequency alert every 30 minutes
        shadowOf(main).clickMenuItem(R.id.add_item)
        form = Screens.next(main) as AddAlertActivity
        form.requireViewById<RadioButton>(R.id.rFrequent).performClick()
        assertEquals(View.VISIBLE, form.requireViewById<View>(R.id.cl_freq_condition).visibility)
        // Index 29 gives 30 minutes because the spinner counts minutes from one, as the later
        // change from 44 to 45 minutes also shows.
        form.requireViewById<MaterialSpinner>(R.id.spinner_mins).selectedIndex = 29
        submit(form)
        var freq = 0L
        assertTrue(AppDriver.idleUntil { freq = adapter.filteredList.firstOrNull { it.id !in before && it.id != price }?.id ?: 0L; freq > 0 })
        assertEquals("EURUSD,  Every 30 minutes", text(rowOf(freq), R.id.tv_script))

        // editing the price alert shows a price alert
        form = edit(price)
        assertEquals("Update Alert", form.requireViewById<TextView>(R.id.toolbar_title).text.toString())
        assertTrue(form.requireViewById<RadioButton>(R.id.rPrice).isChecked)
        // An existing alert cannot change kind: the frequency option is disabled on the update
        // form.
        assertFalse(form.requireViewById<RadioButton>(R.id.rFrequent).isEnabled)
        assertEquals(View.VISIBLE, form.requireViewById<View>(R.id.cl_price_condition).visibility)
        assertEquals(1, form.requireViewById<MaterialSpinner>(R.id.spinner_type).selectedIndex)
        assertEquals(1, form.requireViewById<MaterialSpinner>(R.id.spinner_condition).selectedIndex)
        assertEquals("1.5", form.requireViewById<EditText>(R.id.et_at_price).text.toString())
        form.requireViewById<EditText>(R.id.et_at_price).setText("1.6")
        submit(form)
        // The row text reformats the new price to five decimals, so 1.6 appears as 1.60000.
        assertTrue(AppDriver.idleUntil { text(rowOf(price), R.id.tv_script) == "EURUSD,  Ask < 1.60000" })

        // editing the frequency alert shows a frequency alert
        form = edit(freq)
        assertTrue(form.requireViewById<RadioButton>(R.id.rFrequent).isChecked)
        assertEquals(View.GONE, form.requireViewById<View>(R.id.cl_price_condition).visibility)
        assertEquals(View.VISIBLE, form.requireViewById<View>(R.id.cl_freq_condition).visibility)
        assertEquals(29, form.requireViewById<MaterialSpinner>(R.id.spinner_mins).selectedIndex)
        form.requireViewById<MaterialSpinner>(R.id.spinner_mins).selectedIndex = 44
        submit(form)
        assertTrue(AppDriver.idleUntil { text(rowOf(freq), R.id.tv_script) == "EURUSD,  Every 45 minutes" })

        // an alert on a symbol the form does not list opens with that symbol
        assertEquals("USD", edit(usd).requireViewById<TextView>(R.id.atv_symbol).text.toString())
    }

    @Test
    fun alertsFollowTheServerTokens() {
        openAlerts()
        // a dealer adds an alert (79): the list reloads and a snackbar tells
        val id = Screens.serverAlert("1001", 2, 1, 1, 0.5, 0, false)
        Screens.publish("1001", 79, id)
        awaitRow(id)
        assertTrue(AppDriver.idleUntil { Screens.snackbars(main).contains("Alert #$id triggered") })
        assertEquals("Last hit: N/A", text(rowOf(id), R.id.tv_hit_date))

        // enabled, it is hit on the next quote (89): the hit date shows
        backend.State.let { synchronized(it) { Screens.serverAlertOf("1001", id)!!.addProperty("enable", true) } }
        Screens.publish("1001", 80, id)
        assertTrue(AppDriver.idleUntil { ShadowToast.showedToast("Alert #$id updated") })
        // The hit date needs a later quote, so this wait is longer; the pattern accepts any date
        // in year-month-day form followed by anything.
        assertTrue(AppDriver.idleUntil(8000) { text(rowOf(id), R.id.tv_hit_date).matches(Regex("Last hit: \\d{4}-\\d\\d-\\d\\d .*")) })

        // deleted on the server (81): the row goes
        synchronized(backend.State) { backend.Alerts.alertsOf("1001").removeIf { it["id"].asLong == id } }
        Screens.publish("1001", 81, id)
        // Only the publish after the back-end removal makes the app drop the row here.
        assertTrue(AppDriver.idleUntil { position(id) < 0 })
    }

    @Test
    fun alertFormRejectsBadInputBeforeSending() {
        openAlerts()
        // Stored count before the form opens, so the final comparison proves none of the refused
        // submits reached the back end.
        val before = Screens.run { synchronized(backend.State) { backend.Alerts.alertsOf("1001").size } }
        shadowOf(main).clickMenuItem(R.id.add_item)
        val form = Screens.next(main) as AddAlertActivity
        val atPrice = form.requireViewById<EditText>(R.id.et_at_price)
        // a zero price
        atPrice.setText("0")
        form.requireViewById<View>(R.id.bSubmit).performClick()
        assertEquals("Please enter a valid price.", Screens.dialogMessage(Screens.latestDialog()))
        // a price that reads as no number
        atPrice.setText(".")
        form.requireViewById<View>(R.id.bSubmit).performClick()
        assertEquals("Please enter a valid price.", Screens.dialogMessage(Screens.latestDialog()))
        // a symbol name that matches none
        atPrice.setText("1.1")
        // A valid price is set first, so only the symbol check can cause this refusal.
        form.requireViewById<TextView>(R.id.atv_symbol).text = "NOSUCH"
        form.requireViewById<View>(R.id.bSubmit).performClick()
        assertEquals("Please select a symbol.", Screens.dialogMessage(Screens.latestDialog()))
        // Half a second of idling gives any late send or close the chance to appear before the
        // checks.
        AppDriver.idleFor(500)
        assertFalse(form.isFinishing)
        assertEquals(before, synchronized(backend.State) { backend.Alerts.alertsOf("1001").size })
        // a closed form no longer follows the quotes
        val observers = com.lanredor.starbull.data.JedisClient.countObservers()
        org.robolectric.Robolectric.buildActivity(AddAlertActivity::class.java).setup().pause().stop().destroy()
        // A form built and destroyed on its own must remove whatever JedisClient observer it
        // added, leaving the count unchanged.
        assertEquals(observers, com.lanredor.starbull.data.JedisClient.countObservers())
    }
}
