/*
 * Drives the quotes screen end to end under Robolectric, and also checks the quote parsing, list
 * choice and add-symbol logic directly. The UI tests call open(), which starts the backend, clears
 * preferences, logs in as demo and waits for more than five rows. Helpers then give the list a
 * tall layout so every row exists as a child view, find rows by symbol name, tap through the
 * list's own touch dispatch, open a row's popup, click menu items and rotate the device. Test
 * prices are published as JSON on "messageQueue" while the lock on backend.State is held. The
 * later tests build QuotesFragment, QuotesAdapter and the view models over a hand-built
 * SymbolsRepository.mSymbolsList and read back the SYMBOL_IDS preference they write.
 */
package com.lanredor.starbull.quotes

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.tabs.TabLayout
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.global.ChangeStatus
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.repository.ChartDataRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.utils.SymbolWidgetService
import com.lanredor.starbull.view.AddSymbolActivity
import com.lanredor.starbull.view.DetailsActivity
import com.lanredor.starbull.view.DoTradeActivity
import com.lanredor.starbull.view.adapter.QuotesAdapter
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.fragment.ChartViewFragment
import com.lanredor.starbull.view.fragment.QuotesFragment
import com.lanredor.starbull.view.fragment.SymbolWidgetProvider
import com.lanredor.starbull.view.viewmodel.AddSymbolViewModel
import com.lanredor.starbull.view.viewmodel.QuotesViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The w400dp-h1600dp qualifier gives a tall portrait screen, but rows() still forces its own
 * layout size on the list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class QuotesTest {
    /**
     * Set by open(); every helper below reaches the quotes fragment through it, so each UI test
     * must call open() first.
     */
    private lateinit var main: MainActivity

    /**
     * The steps run in a fixed order: backend up, preferences wiped, old observers dropped, then
     * login. Clearing preferences before login means each test starts from the default symbol
     * choice and view mode.
     */
    private fun open(): MainActivity {
        AppDriver.startBackEnd()
        AppDriver.clearPrefs()
        // Activities of earlier tests are never paused here, so they would still apply each quote.
        JedisClient.deleteObservers()
        main = AppDriver.login("demo", "demo123") as MainActivity
        // Lets work posted during login run on the main looper before the row count is polled.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        // Waits up to 15 s; the assertion fails the test if the list never has more than five
        // rows, the minimum later lookups by name rely on.
        assertTrue(AppDriver.idleUntil(15000) { rows().size > 5 })
        return main
    }

    /**
     * Takes the first attached QuotesFragment; first() throws if none is attached.
     */
    private fun quotes() = main.supportFragmentManager.fragments.filterIsInstance<QuotesFragment>().first()
    private fun list() = quotes().requireView().findViewById<RecyclerView>(R.id.rv_symbols)!!

    /** The list's rows, laid out tall enough to hold them all. */
    private fun rows(): List<View> {
        val rv = list()
        // An exact 1080 by 20000 pixel measure makes the RecyclerView bind every row, not just a
        // screen's worth. Each call lays out again, so the returned rows always reflect the
        // adapter's latest data.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * An entry is null for a row without a tv_symbol view, so callers unwrap the names with !!.
     */
    private fun names() = rows().map { text(it, R.id.tv_symbol) }
    /**
     * Returns null when the name is not on screen, for example after it was unticked or filtered
     * out.
     */
    private fun row(name: String) = rows().firstOrNull { text(it, R.id.tv_symbol) == name }
    private fun text(v: View?, id: Int) = v?.findViewById<TextView>(id)?.text?.toString()
    private fun color(name: String, id: Int) = row(name)?.findViewById<TextView>(id)?.currentTextColor
    private fun color(res: Int) = main.getColor(res)
    /**
     * SYMBOL_IDS holds the chosen symbol ids in list order, joined by "|"; an empty string means
     * nothing is saved.
     */
    private fun ids() = ATraderApp.prefs.pull("SYMBOL_IDS", "")
    private fun idOf(name: String) = SymbolsRepository.getSymbolByName(name)!!.id

    /** Publishes one quote on the app's Redis channel, as the stand-in's feed does. */
    private fun quote(id: Int, bid: Double, ask: Double, high: Double = ask, low: Double = bid) = backend.Feed.publish(
        "messageQueue", """{"ERROR_MESSAGE":"Successful Communication","quotes":[{"id":$id,"bid":$bid,"ask":$ask,"high":$high,"low":$low,"time":"2026-01-02 03:04:05"}]}""")

    /** Runs [block] while the stand-in's own feed waits, so the prices on screen are the test's. */
    private fun <T> feedPaused(block: () -> T): T = synchronized(backend.State) { block() }

    /** A tap on [view] inside a list row, through the list's own touch handling. */
    private fun tap(view: View) {
        val rv = list()
        // Screen positions are turned into list-relative coordinates at the view's centre. For
        // example, a 200 by 60 view at (540, 300) in a list at (0, 100) gives x = 540 - 0 + 100 =
        // 640 and y = 300 - 100 + 30 = 230.
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val origin = IntArray(2).also { rv.getLocationOnScreen(it) }
        val x = at[0] - origin[0] + view.width / 2f
        val y = at[1] - origin[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        // DOWN and UP are sent 40 ms apart at the same point, so the list's handlers see a tap
        // rather than a move. The 200 ms idle then lets the click's work run.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        AppDriver.idleFor(200)
    }

    /**
     * Taps the row's symbol name and returns the newest dialog; the cast throws if that tap showed
     * no AlertDialog.
     */
    private fun popup(name: String): androidx.appcompat.app.AlertDialog {
        tap(row(name)!!.findViewById<View>(R.id.tv_symbol)!!)
        return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    private fun menu(id: Int) {
        // Clicks the item in the activity's options menu, then idles 300 ms so any list reload or
        // started activity settles.
        shadowOf(main).clickMenuItem(id)
        AppDriver.idleFor(300)
    }

    /** Turns the device as the system does for an activity that handles orientation changes itself. */
    private fun rotate(landscape: Boolean) {
        // The qualifier change makes resources loaded afterwards use landscape layouts.
        // onConfigurationChanged is then called on the same activity instead of recreating it, so
        // main and its fragment stay the same objects.
        RuntimeEnvironment.setQualifiers(if (landscape) "+land" else "+port")
        val config = Configuration(main.resources.configuration)
        config.orientation = if (landscape) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
        main.resources.updateConfiguration(config, main.resources.displayMetrics)
        main.onConfigurationChanged(config)
        AppDriver.idleFor(300)
    }

    /**
     * Returns (posType, posAmount) pairs for account "1001" whose comment matches, read under the
     * backend lock. The tests expect type 1 for a buy and 2 for a sell.
     */
    private fun positions(comment: String) = synchronized(backend.State) {
        backend.Trading.positionsOf("1001").filter { it["posComment"].asString == comment }.map { it["posType"].asInt to it["posAmount"].asDouble }
    }

    @Test
    fun liveQuotesShowInTheAdvancedSimpleAndLandscapeViews() {
        open()
        // First proves the live feed is changing EURUSD before the feed is held and test prices
        // are sent.
        val first = text(row("EURUSD"), R.id.tv_bid)
        assertTrue(AppDriver.idleUntil(8000) { text(row("EURUSD"), R.id.tv_bid) != first })
        feedPaused {
            // The test expects a quote for id 2 to reach the EURUSD row, shown with five decimals,
            // so bid 1.2 reads "1.20000".
            quote(2, 1.2, 1.2003)
            assertTrue(AppDriver.idleUntil(5000) { text(row("EURUSD"), R.id.tv_bid) == "1.20000" })
            assertEquals("1.20030", text(row("EURUSD"), R.id.tv_ask))
            // A bid above the previous one is shown in price_up. The next quote lowers both
            // prices, so both turn price_down.
            assertEquals(color(R.color.price_up), color("EURUSD", R.id.tv_bid))
            quote(2, 1.1, 1.1003)
            assertTrue(AppDriver.idleUntil(5000) { text(row("EURUSD"), R.id.tv_bid) == "1.10000" })
            assertEquals(color(R.color.price_down), color("EURUSD", R.id.tv_bid))
            assertEquals(color(R.color.price_down), color("EURUSD", R.id.tv_ask))
        }

        // Turning off the advanced switch saves isAdvanced as false and switches to simple rows,
        // which have no tv_spread view.
        quotes().requireView().findViewById<View>(R.id.sw_advanced)!!.performClick()
        AppDriver.idleFor(300)
        assertFalse(ATraderApp.prefs.pull("isAdvanced", true))
        assertTrue(row("XAUUSD")!!.findViewById<View>(R.id.tv_spread) == null)
        feedPaused {
            quote(4, 2400.5, 2401.25)
            // XAUUSD shows two decimals, so ask 2401.25 and bid 2400.5 read "2401.25" and
            // "2400.50".
            assertTrue(AppDriver.idleUntil(5000) { text(row("XAUUSD"), R.id.tv_ask) == "2401.25" })
            assertEquals("2400.50", text(row("XAUUSD"), R.id.tv_bid))
            assertEquals(color(R.color.price_up), color("XAUUSD", R.id.tv_bid))
        }

        // In landscape the landscape header replaces the portrait one, and rows gain high and low
        // columns filled from the quote's extra fields.
        rotate(true)
        assertEquals(View.VISIBLE, quotes().requireView().findViewById<View>(R.id.header_landscape)!!.visibility)
        assertEquals(View.GONE, quotes().requireView().findViewById<View>(R.id.header_portrait)!!.visibility)
        feedPaused {
            quote(4, 2300.0, 2300.75, 2420.0, 2290.0)
            assertTrue(AppDriver.idleUntil(5000) { text(row("XAUUSD"), R.id.tv_bid) == "2300.00" })
            assertEquals("2420.00", text(row("XAUUSD"), R.id.tv_high))
            assertEquals("2290.00", text(row("XAUUSD"), R.id.tv_low))
            assertEquals(color(R.color.price_down), color("XAUUSD", R.id.tv_bid))
        }
        rotate(false)
    }

    @Test
    fun editModeChecksDragsSearchesAndKeepsTheChoice() {
        open()
        val start = names()
        menu(R.id.edit)
        // In edit mode the first row has no tick box, while the others do; the uncheck-all step
        // below also keeps that first row.
        assertEquals(View.VISIBLE, row(start[1]!!)!!.findViewById<View>(R.id.ib_check)!!.visibility)
        assertEquals(View.GONE, row(start[0]!!)!!.findViewById<View>(R.id.ib_check)!!.visibility)

        // Unticking a row drops it from the list and from SYMBOL_IDS.
        val last = start.last()!!
        // Unticking in edit mode removes the row at once and rewrites SYMBOL_IDS without its id.
        row(last)!!.findViewById<View>(R.id.ib_check)!!.performClick()
        AppDriver.idleFor(300)
        assertFalse(names().contains(last))
        assertFalse(ids().split("|").contains(idOf(last).toString()))

        // Uncheck all keeps only the first row checked; check all checks them again.
        menu(R.id.uncheckAll)
        // After uncheck all, SYMBOL_IDS is only the first row's id.
        assertEquals(idOf(start[0]!!).toString(), ids())
        menu(R.id.checkAll)
        // Check all ticks every row still in the list. The row unticked earlier is no longer
        // there, so the count is one less than at the start.
        assertEquals(start.size - 1, ids().split("|").size)

        // Dragging the second row by its handle below the third swaps them.
        val before = names()
        // The drag starts on the img_sort handle, so the list's drag handling picks the row up.
        val handle = row(before[1]!!)!!.findViewById<View>(R.id.img_sort)!!
        val rv = list()
        val at = IntArray(2).also { handle.getLocationOnScreen(it) }
        val origin = IntArray(2).also { rv.getLocationOnScreen(it) }
        val x = at[0] - origin[0] + handle.width / 2f
        var y = at[1] - origin[1] + handle.height / 2f
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Six moves of a quarter row height each carry the touch 1.5 rows down. For example, a 120
        // px row gives 30 px steps and 180 px in all, past the third row's middle. The list is
        // laid out after each move so the drag sees the rows' new positions.
        val step = row(before[1]!!)!!.height / 4f
        for (i in 1..6) {
            y += step
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, x, y, 0))
            rows()
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0))
        // Runs the main looper for a second so the drop animation ends before Done saves the
        // order.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000))
        AppDriver.idleFor(300)
        menu(R.id.done)
        // After Done, the list shows rows two and three swapped, and SYMBOL_IDS follows the new
        // order id for id.
        assertEquals(listOf(before[0], before[2], before[1]) + before.drop(3), names())
        assertEquals(names().map { idOf(it!!).toString() }, ids().split("|"))

        // Search filters the rows by name, ignoring case.
        val search = quotes().requireView().findViewById<SearchView>(R.id.search_symbol)!!
        // The lower-case query "xa" must keep just the names containing "XA", and clearing it
        // brings back every row.
        search.setQuery("xa", false)
        assertTrue(AppDriver.idleUntil(3000) { names() == before.filter { it!!.contains("XA") } })
        search.setQuery("", false)
        assertTrue(AppDriver.idleUntil(3000) { names().size == before.size })
    }

    @Test
    fun watchListFavouritesFilterTheQuotes() {
        open()
        val user = AppManager.instance.loggedInUserId
        // With an empty watch list, the favourites filter only shows a toast and the full list
        // stays.
        menu(R.id.favFilter)
        assertEquals("Please Add Symbols To Watchlist.", ShadowToast.getTextOfLatestToast())
        assertTrue(names().size > 5)

        val dialog = popup("GBPUSD")
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ll_watchlist)!!.visibility)
        dialog.findViewById<View>(R.id.ll_watchlist)!!.performClick()
        AppDriver.idleFor(300)
        // The watch list is saved in preferences under the logged-in user's id, here just the
        // GBPUSD id.
        assertEquals(idOf("GBPUSD").toString(), ATraderApp.prefs.pull(user, ""))
        menu(R.id.favFilter)
        assertTrue(AppDriver.idleUntil(3000) { names() == listOf("GBPUSD") })

        val again = popup("GBPUSD")
        // Once a symbol is on the watch list, the popup's label changes to the remove text.
        assertEquals(main.getString(R.string.quotes_menu_watch_remove), again.findViewById<TextView>(R.id.tv_watch_list)!!.text.toString())
        again.findViewById<View>(R.id.ll_watchlist)!!.performClick()
        AppDriver.idleFor(300)
        // The default "x" tells a missing key apart from a saved empty string; removing the symbol
        // leaves "".
        assertEquals("", ATraderApp.prefs.pull(user, "x"))
        menu(R.id.favFilter)
        // With the watch list empty again, toggling the filter brings back the full list.
        assertTrue(AppDriver.idleUntil(3000) { names().size > 5 })
    }

    @Test
    fun addSymbolsByLevelPutsThemBackInTheList() {
        open()
        menu(R.id.edit)
        // USDCHF is unticked first, so the add screen has something to offer.
        row("USDCHF")!!.findViewById<View>(R.id.ib_check)!!.performClick()
        menu(R.id.done)
        assertFalse(names().contains("USDCHF"))

        menu(R.id.add_symbol)
        // The intent that the menu item started is handed to AppDriver.start to build the add
        // screen.
        val add = AppDriver.start(shadowOf(main).nextStartedActivity) as AddSymbolActivity
        val rv = add.findViewById<RecyclerView>(R.id.rv_symbols)!!
        fun shown(): List<String> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 20000)
            return (0 until rv.childCount).map { text(rv.getChildAt(it), R.id.tv_name)!! }
        }
        AppDriver.idleFor(300)
        // The top level lists only the group "Forex", which holds the one symbol not chosen yet.
        assertEquals(listOf("Forex"), shown())
        // Opening the group shows USDCHF. Tapping it adds its id to SYMBOL_IDS and shows the
        // script_added toast.
        rv.getChildAt(0).performClick()
        AppDriver.idleFor(300)
        assertEquals(listOf("USDCHF"), shown())
        rv.getChildAt(0).performClick()
        AppDriver.idleFor(300)
        assertEquals(main.getString(R.string.script_added), ShadowToast.getTextOfLatestToast())
        assertTrue(ids().split("|").contains(idOf("USDCHF").toString()))
        // The first back press returns from the group to the top level; the second finishes the
        // activity.
        add.onBackPressed()
        add.onBackPressed()
        assertTrue(add.isFinishing)

        // Back on the quotes screen, which reloads its list when it starts again.
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Stop, restart and start are called on main, as when the user comes back; the reload puts
        // USDCHF at the end of the list.
        instrumentation.runOnMainSync { instrumentation.callActivityOnStop(main); instrumentation.callActivityOnRestart(main); instrumentation.callActivityOnStart(main) }
        assertTrue(AppDriver.idleUntil(3000) { names().last() == "USDCHF" })
    }

    @Test
    fun detailsShowTheContractAndPolicy() {
        open()
        popup("XAUUSD").findViewById<View>(R.id.ll_details)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        val details = AppDriver.start(intent) as DetailsActivity
        fun shows(id: Int) = details.findViewById<TextView>(id)!!.text.toString()
        assertEquals("XAUUSD", shows(R.id.toolbar_title))
        assertEquals("Gold vs US Dollar", shows(R.id.tv_description))
        assertEquals(details.getString(R.string.base), shows(R.id.tv_ref_symbol))
        // These contract values come from the backend's XAUUSD record and show the formats used,
        // such as two decimals for amounts and four for required margin with a grouping comma.
        assertEquals("100.00", shows(R.id.tv_symbol_factor))
        assertEquals("0.10", shows(R.id.tv_min_amount_per_deal))
        assertEquals("20.00", shows(R.id.tv_max_amount_per_deal))
        assertEquals("2,000.0000", shows(R.id.tv_required_margin))
        assertEquals("50.00", shows(R.id.tv_limit_offset))
        assertEquals("2", shows(R.id.tv_pip_location))
        assertEquals("N/A", shows(R.id.tv_expiry_date))
        // Weekday names shift with the gap between device and server offsets, so the Monday and
        // Friday checks run only when the offsets match.
        if (AppManager.instance.gmtOffSet == AppManager.instance.serverGmtOffset) {
            assertTrue(shows(R.id.tv_weekly_open_day).startsWith(details.getString(R.string.monday)))
            assertTrue(shows(R.id.tv_weekly_close_day).startsWith(details.getString(R.string.friday)))
        }
        // a Sunday hour that falls on the day before here shows Saturday
        val serverOffset = AppManager.instance.serverGmtOffset
        // With the server two hours ahead, day 0 at 01:00 server time is 23:00 the day before
        // here, which is shown as Saturday. The offset is then put back.
        AppManager.instance.serverGmtOffset = AppManager.instance.gmtOffSet + 2
        assertTrue(details.getWeeklyDayTime(0, "01:00:00").startsWith(details.getString(R.string.saturday)))
        AppManager.instance.serverGmtOffset = serverOffset
    }

    @Test
    fun chartShowsTheSymbolsCandlesForEachPeriod() {
        open()
        popup("XAUUSD").findViewById<View>(R.id.ll_chart)!!.performClick()
        AppDriver.idleFor(300)
        val chart = main.supportFragmentManager.fragments.filterIsInstance<ChartViewFragment>().first { it.isVisible }
        val view = chart.requireView()
        assertEquals("XAUUSD", view.findViewById<TextView>(R.id.tv_symbol)!!.text.toString())
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        // Returns the set of gaps, in minutes, between consecutive candle times. For example,
        // candles at 10:00, 10:01 and 10:02 give {1}.
        fun minutesApart() = ChartDataRepository.candleList.zipWithNext { a, b -> (format.parse(b.time)!!.time - format.parse(a.time)!!.time) / 60000 }.toSet()
        fun loaded() = view.findViewById<View>(R.id.progress_bar)!!.visibility == View.GONE && ChartDataRepository.candleList.isNotEmpty()
        // Loaded means the progress bar is gone and candles exist. The one-element gap set proves
        // every candle is one minute apart.
        assertTrue(AppDriver.idleUntil(10000) { loaded() && minutesApart() == setOf(1L) })
        assertEquals(100, ChartDataRepository.candleList.size)
        // Every candle must have low ≤ open ≤ high, and every high must be above 1000.
        assertTrue(ChartDataRepository.candleList.all { it.low <= it.open && it.open <= it.high && it.high > 1000 })
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_empty)!!.visibility)

        val tabs = view.findViewById<TabLayout>(R.id.tab_period)!!
        // Tab 4 loads hourly candles (60-minute gaps) and tab 6 loads daily ones (1440).
        tabs.getTabAt(4)!!.select()
        assertTrue(AppDriver.idleUntil(10000) { loaded() && minutesApart() == setOf(60L) })
        tabs.getTabAt(6)!!.select()
        assertTrue(AppDriver.idleUntil(10000) { loaded() && minutesApart() == setOf(1440L) })
    }

    @Test
    fun oneClickTradesAtOnceWithTheSetAmount() {
        open()
        // One-click trades use the saved default amount, 0.1 here, for every order.
        ATraderApp.prefs.push("oneClickDefaultAmount", 0.1)
        quotes().requireView().findViewById<View>(R.id.sw_one_click)!!.performClick()
        AppDriver.idleFor(300)
        val comment = "OneClick"
        val before = positions(comment).size
        // With one click on, tapping buy opens a position at once, with no ticket screen; tapping
        // sell does the same for a sell.
        tap(row("EURUSD")!!.findViewById<View>(R.id.cl_buy)!!)
        assertTrue(AppDriver.idleUntil(10000) { positions(comment).size == before + 1 })
        assertEquals(1 to 0.1, positions(comment).last())
        tap(row("EURUSD")!!.findViewById<View>(R.id.cl_sell)!!)
        assertTrue(AppDriver.idleUntil(10000) { positions(comment).size == before + 2 })
        assertEquals(2 to 0.1, positions(comment).last())

        // The landscape list: bid sells, ask buys.
        quotes().requireView().findViewById<View>(R.id.sw_advanced)!!.performClick()
        rotate(true)
        assertNotNull(row("EURUSD")!!.findViewById<View>(R.id.tv_high))
        // Tapping the bid opens a sell (type 2) and tapping the ask opens a buy (type 1), each for
        // 0.1.
        tap(row("EURUSD")!!.findViewById<View>(R.id.tv_bid)!!)
        assertTrue(AppDriver.idleUntil(10000) { positions(comment).size == before + 3 })
        assertEquals(2 to 0.1, positions(comment).last())
        tap(row("EURUSD")!!.findViewById<View>(R.id.tv_ask)!!)
        assertTrue(AppDriver.idleUntil(10000) { positions(comment).size == before + 4 })
        assertEquals(1 to 0.1, positions(comment).last())
        rotate(false)
    }

    @Test
    fun landscapeTradeButtonOfAPhysicalAccountOpensTheTicket() {
        // The backend is started before open() so the account can be marked as physical before
        // login reads it.
        AppDriver.startBackEnd()
        synchronized(backend.State) { backend.State.accounts["1001"]!!.addProperty("isPhysical", true) }
        try {
            open()   // a physical account starts in the simple view
            rotate(true)
            // For this account the landscape trade button opens DoTradeActivity with the row's
            // symbol id, instead of trading at once.
            tap(row("EURUSD")!!.findViewById<View>(R.id.btn_trade)!!)
            val ticket = shadowOf(main).nextStartedActivity
            assertEquals(DoTradeActivity::class.java.name, ticket?.component?.className)
            assertEquals(idOf("EURUSD"), ticket.getIntExtra("SymbolId", 0))
            rotate(false)
        } finally {
            // The flag is cleared in finally so later tests log into a non-physical account even
            // if an assertion fails.
            synchronized(backend.State) { backend.State.accounts["1001"]!!.addProperty("isPhysical", false) }
        }
    }

    @Test
    fun aListRefreshDuringASearchKeepsTheFullList() {
        val symbols = listOf("EURUSD", "XAUUSD", "GBPUSD").mapIndexed { i, name -> Symbol(id = 9200 + i, name = name, currencyTypeId = 1) }
        val fragment = QuotesFragment()
        // The adapter is built with a bare fragment as both listeners, so it runs with no activity
        // or backend.
        val adapter = QuotesAdapter(cellClickListener = fragment, oneClickListener = fragment)
        adapter.setSymbols(symbols)
        // An empty filter first makes all three symbols the shown list.
        adapter.filter.filter("")
        AppDriver.idleFor(300)
        // The query is stored before its filter runs; a refresh in between keeps the symbols it does not match.
        adapter.query = "xa"
        adapter.setSymbols(symbols)
        adapter.query = ""
        adapter.filter.filter("")
        // itemCount must return to all three, rather than only the symbols matching the earlier
        // query.
        assertTrue(AppDriver.idleUntil(3000) { adapter.itemCount == 3 })
    }

    @Test
    fun homeScreenWidgetListsTheQuotesRefreshesAndOpensTheApp() {
        open()
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        // Registers a widget instance so the provider's view, with its refresh button, can be
        // fetched below.
        val widgetId = shadowOf(manager).createWidget(SymbolWidgetProvider::class.java, R.layout.symbol_widget)

        // The service's view factory loads its rows in onDataSetChanged, and must then hold as
        // many rows as the quotes screen.
        val factory = Robolectric.buildService(SymbolWidgetService::class.java).create().get().onGetViewFactory(Intent())
        factory.onCreate()
        factory.onDataSetChanged()
        assertEquals(names().size, factory.count)
        val item = factory.getViewAt(0).apply(app, FrameLayout(app))
        val symbol = SymbolsRepository.getSymbolByName(names()[0]!!)!!
        assertEquals(symbol.name, text(item, R.id.tv_symbol_name))
        // The widget's bid uses the symbol's decimalDigits in US format, so five digits show 1.2
        // as "1.20000".
        assertEquals(String.format(Locale.US, "%." + symbol.decimalDigits + "f", symbol.bidWithSpread), text(item, R.id.tv_bid))

        // The refresh button must show the "Data Updated!!!" toast.
        shadowOf(manager).getViewFor(widgetId).findViewById<View>(R.id.refresh_button)!!.performClick()
        AppDriver.idleFor(300)
        assertEquals("Data Updated!!!", ShadowToast.getTextOfLatestToast())
        // The feed goes on after the refresh: a quote published then reaches the quotes screen and the widget's rows.
        AppDriver.awaitRedis()
        feedPaused {
            quote(idOf("EURUSD"), 1.3, 1.3003)
            assertTrue(AppDriver.idleUntil(5000) { text(row("EURUSD"), R.id.tv_bid) == "1.30000" })
        }
        // The factory reads the data again only when onDataSetChanged is called, so it is called
        // again before the new bid is checked.
        factory.onDataSetChanged()
        assertEquals("1.30000", text(factory.getViewAt(names().indexOf("EURUSD")).apply(app, FrameLayout(app)), R.id.tv_bid))

        // A row tap fills the provider's template, which opens the quotes screen.
        val template = PendingIntent.getActivity(app, 0, Intent(app, MainActivity::class.java), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)
        assertNotNull(template)
        assertTrue(shadowOf(template).flags and PendingIntent.FLAG_MUTABLE != 0)
        // Sends the template with a fill-in intent carrying the symbol name, as a row tap does.
        template!!.send(app, 0, Intent().putExtra("EXTRA_CLICKED_FILE", symbol.name))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(symbol.name, opened.getStringExtra("EXTRA_CLICKED_FILE"))
    }

    @Test
    fun quoteMessagesSetPricesChangeStatusAndSpread() {
        AppDriver.clearPrefs()
        // The symbol's starting prices are the baseline for the first change statuses.
        val symbol = Symbol(id = 9001, name = "TESTX", currencyTypeId = 1, decimalDigits = 3, bid = 1.0, ask = 1.1, high = 2.0, low = 0.5)
        SymbolsRepository.mSymbolsList = arrayListOf(symbol)
        val fragment = QuotesFragment()
        fun send(json: String) = fragment.setSymbolData(JSONObject(json))

        // The second quote's id matches no symbol and must not break parsing of the first.
        send("""{"ERROR_MESSAGE":"Successful Communication","quotes":[{"id":9001,"bid":1.2,"ask":1.05,"time":"2026-01-02 03:04:05"},{"id":424242,"bid":9.0,"ask":9.1}]}""")
        assertEquals(1.2, symbol.bidWithSpread, 1e-9)
        assertEquals(1.05, symbol.askWithSpread, 1e-9)
        // Bid goes from 1.0 to 1.2 (UP) and ask from 1.1 to 1.05 (DOWN). High and low are missing
        // in the message, so 2.0 and 0.5 are kept.
        assertEquals(ChangeStatus.UP, symbol.bidChangeStatus)
        assertEquals(ChangeStatus.DOWN, symbol.askChangeStatus)
        assertEquals(2.0, symbol.high, 1e-9)
        assertEquals(0.5, symbol.low, 1e-9)
        assertEquals("2026-01-02 03:04:05", symbol.serverTime)

        // The bid stays at 1.2, giving NO_CHANGE, and the ask rises from 1.05 to 1.3, giving UP.
        // The sent high and low replace the old ones.
        send("""{"quotes":[{"id":9001,"bid":1.2,"ask":1.3,"high":2.5,"low":0.4}]}""")
        assertEquals(ChangeStatus.NO_CHANGE, symbol.bidChangeStatus)
        assertEquals(ChangeStatus.UP, symbol.askChangeStatus)
        assertEquals(2.5, symbol.high, 1e-9)
        assertEquals(0.4, symbol.low, 1e-9)

        // A fixed policy spread (type 1, points) is laid around the mid price, or up from the bid.
        symbol.currencyPolicy = CurrencyPolicy().apply { spreadTypeId = 1; spread = 20.0 }
        // 20 points at three decimals is 0.020. The mid is (1.2 + 1.3) / 2 = 1.25, so bid 1.25 -
        // 0.01 = 1.24 and ask 1.26.
        send("""{"quotes":[{"id":9001,"bid":1.2,"ask":1.3}]}""")
        assertEquals(1.24, symbol.bidWithSpread, 1e-9)
        assertEquals(1.26, symbol.askWithSpread, 1e-9)
        // With spreadFromBid, the bid stays 1.2 and the ask becomes 1.2 + 0.02 = 1.22.
        symbol.spreadFromBid = true
        send("""{"quotes":[{"id":9001,"bid":1.2,"ask":1.3}]}""")
        assertEquals(1.2, symbol.bidShown, 1e-9)
        assertEquals(1.22, symbol.askShown, 1e-9)
    }

    @Test
    fun quotesListChoiceAndAddSymbolLevels() {
        AppDriver.clearPrefs()
        val group = Symbol(id = 9100, name = "Grp", currencyTypeId = 2, parentId = 1)
        // S1 to S3 sit under group Grp, and the rest have parent 0, which is the top level.
        val symbols = (1..25).map { Symbol(id = 9100 + it, name = "S$it", currencyTypeId = 1, parentId = if (it <= 3) 9100 else 0) }
        SymbolsRepository.mSymbolsList = ArrayList(listOf(group) + symbols)

        // Nothing saved: the first 20 tradable symbols, written back as the saved choice.
        ATraderApp.prefs.push("SYMBOL_IDS", "")
        // The model reads SYMBOL_IDS when it is built. The group is left out, so the first 20 are
        // S1 to S20.
        val model = QuotesViewModel()
        assertEquals(symbols.take(20), model.symbolsList.value)
        assertEquals(symbols.take(20).joinToString("|") { it.id.toString() }, ids())
        // A saved choice keeps its order; empty entries and unknown ids are dropped.
        ATraderApp.prefs.push("SYMBOL_IDS", "9105||77|9102")
        model.initSymbolsList()
        assertEquals(listOf("S5", "S2"), model.symbolsList.value!!.map { it.name })
        assertEquals("9105|9102", ids())
        // The favourites list reads the watch list saved under the user id.
        AppManager.instance.loggedInUserId = "4242"
        ATraderApp.prefs.push("4242", "9103|9101")
        model.isFavList = true
        model.initSymbolsList()
        assertEquals(listOf("S3", "S1"), model.symbolsList.value!!.map { it.name })

        // Add symbols: levels list only what is not chosen yet; search spans levels.
        symbols.forEach { it.isChecked = it.id != 9102 && it.id != 9125 }
        val add = AddSymbolViewModel(RuntimeEnvironment.getApplication())
        // The top level shows Grp, which holds the unchosen S2, and the unchosen top-level S25.
        assertEquals(listOf("Grp", "S25"), add.shownSymbols().value!!.map { it.name })
        add.onCellClickListener(group)
        assertEquals(listOf("S2"), add.shownSymbols().value!!.map { it.name })
        // A search spans levels and skips chosen symbols: "s2" matches S2 and S25, since S20 to
        // S24 are chosen.
        add.filterSymbols("s2")
        assertEquals(listOf("S2", "S25"), add.shownSymbols().value!!.map { it.name })
        add.filterSymbols("")
        // Picking S2 appends its id to SYMBOL_IDS and empties the group's level.
        add.onCellClickListener(symbols[1])
        assertEquals(emptyList<String>(), add.shownSymbols().value!!.map { it.name })
        assertEquals("9105|9102|9102", ids())
        add.onBackPressed()
        assertEquals(listOf("Grp", "S25"), add.shownSymbols().value!!.map { it.name })
        // A pick on the level gone back to takes only that row off.
        add.onCellClickListener(symbols[24])
        assertEquals(listOf("Grp"), add.shownSymbols().value!!.map { it.name })
    }
}
