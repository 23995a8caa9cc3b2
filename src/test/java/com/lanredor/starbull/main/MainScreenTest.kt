/*
 * Robolectric tests drive the main screen after a real login against the test back end. Each test
 * starts the back end, logs in through AppDriver and waits until the account summary has text,
 * then works the screen: drawer and bottom navigation, toolbar menus, the summary, account
 * switching, settings, sharing, the rating prompt, server notes and network changes. The helper
 * extensions find the fragment shown in the container, the toolbar items that are visible and the
 * next started activity. The helpers let the main looper run after each tap so that fragment
 * transactions, posted work and dialogs have taken effect before anything is asserted.
 */
package com.lanredor.starbull.main

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RatingBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.State
import backend.Trading
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.view.LoginActivity
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.fragment.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.Locale

/** Issue 4: MainActivity's jobs, each from the launcher through login to the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun up() = AppDriver.startBackEnd()

    /**
     * Waiting for the account number in the summary is the sign that the account has loaded, so
     * callers can read the summary and drawer at once.
     */
    private fun main(): MainActivity {
        val m = AppDriver.login() as MainActivity
        assertTrue(AppDriver.idleUntil { m.binding.summaryInclude.tvAccount.text.isNotEmpty() })
        return m
    }

    /** Lets animations and delayed posts of the main looper run. */
    private fun settle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Returns null when no visible fragment sits in the container, and also when more than one
     * does, so a screen that fails to replace the previous one fails the assertion.
     */
    private fun MainActivity.shown(): Fragment? =
        supportFragmentManager.fragments.singleOrNull { it.isVisible && it.id == R.id.container }

    /**
     * Only the listed ids are checked; an item the toolbar lacks gives null from findItem and
     * counts as hidden.
     */
    private fun MainActivity.visibleMenu(): Set<Int> {
        val menu = binding.toolbar.menu
        return listOf(R.id.add_symbol, R.id.edit, R.id.favFilter, R.id.menu_filter, R.id.write_mail, R.id.add_item,
            R.id.cart_item, R.id.sort_name, R.id.sort_time).filter { menu.findItem(it)?.isVisible == true }.toSet()
    }

    /**
     * The second argument fires the drawer's click handling as a user tap would, and settle lets
     * the resulting fragment swap finish.
     */
    private fun MainActivity.drawer(id: Long) {
        binding.slider.setSelection(id, true)
        settle()
    }

    /**
     * The shadow hands out each started intent once, so a second call returns the next intent or
     * null.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun drawerAndBottomNavigationShowEachScreenAndBackTwiceLeaves() {
        // The drawer has 19 rows with ids 1 to 19; 18 and 19 are left out of the screen map
        // because they start the share chooser and log out instead of showing a fragment.
        val m = main()
        val slider = m.binding.slider
        assertTrue(AppDriver.idleUntil { slider.itemAdapter.adapterItems.size == 19 })
        assertEquals((1L..19L).toList(), slider.itemAdapter.adapterItems.map { it.identifier })
        // A linked map keeps insertion order, so the quotes screen (id 1) is opened last, after
        // every other screen, which shows the drawer can bring back the start screen.
        val screens = linkedMapOf(2L to ChartViewFragment::class, 3L to DealsFragment::class, 4L to NetDealsFragment::class,
            5L to HistoryFragment::class, 6L to ESoukFragment::class, 7L to AlertFragment::class, 8L to AccountFragment::class,
            9L to EconomicCalFragment::class, 10L to DepositFragment::class, 11L to NewsFragment::class, 12L to MailsFragment::class,
            13L to TransferMoneyFragment::class, 14L to CreditLoanFragment::class, 15L to CashRequestFragment::class,
            16L to SettingsFragment::class, 17L to AboutFragment::class, 1L to QuotesFragment::class)
        for ((id, cls) in screens) {
            m.drawer(id)
            val shown = m.shown()
            assertEquals("drawer item $id", cls, shown?.let { it::class })
            val title = m.toolBarText!!.text.toString()
            // The toolbar title must not be empty, and a fragment that sets its own title must
            // have it shown unchanged.
            assertTrue("title of $id", title.isNotEmpty() && (shown as BaseFragment).title.let { it.isEmpty() || it == title })
            assertEquals(id, m.selectedPosition)
        }
        // The bottom navigation switches the tabs and marks the matching drawer row.
        for ((tab, id) in listOf(R.id.item_deals to 3L, R.id.item_net_deals to 4L, R.id.item_history to 5L, R.id.item_quotes to 1L)) {
            m.binding.bottomNav.findViewById<View>(tab)!!.performClick()
            settle()
            assertEquals(screens[id], m.shown()?.let { it::class })
            // Exactly one drawer row may be selected, and it must be the row for the tab just
            // tapped.
            assertEquals(listOf(id), slider.selectExtension.selectedItems.map { it.identifier })
        }
        // Back warns (and opens the drawer); a second back within 3 s leaves, a later one only warns again.
        m.onBackPressed()
        assertEquals(m.getString(R.string.back_pressed), ShadowToast.getTextOfLatestToast())
        Thread.sleep(3300)
        m.onBackPressed()
        assertFalse(m.isFinishing)
        m.onBackPressed()
        assertTrue(m.isFinishing)
    }

    @Test
    fun toolbarShowsTheMenuItemsOfTheScreenShown() {
        val m = main()
        // The menu is inflated after the screen appears, so the test waits for an item to exist
        // before checking which items are visible.
        assertTrue(AppDriver.idleUntil { m.binding.toolbar.menu.findItem(R.id.edit) != null })
        // Favourites shows only with more than five tradable symbols.
        val fav = SymbolsRepository.getSymbolsList().count { it.currencyTypeId == 1 } > 5
        // For example, with six symbols of currency type 1 the quotes screen shows edit, add
        // symbol and the favourites filter; with five it shows only the first two.
        assertEquals(setOf(R.id.edit, R.id.add_symbol) + (if (fav) setOf(R.id.favFilter) else emptySet()), m.visibleMenu())
        // Keys are drawer ids; settings (16) and chart (2) show none of the checked items.
        val expected = mapOf(3L to setOf(R.id.sort_name), 5L to setOf(R.id.menu_filter, R.id.sort_name),
            7L to setOf(R.id.add_item), 14L to setOf(R.id.add_item), 15L to setOf(R.id.add_item),
            12L to setOf(R.id.write_mail), 6L to setOf(R.id.cart_item), 16L to emptySet(), 2L to emptySet())
        for ((id, items) in expected) {
            m.drawer(id)
            assertEquals("screen $id", items, m.visibleMenu())
        }
        // Sorting by name offers sorting by time instead, on deals and history alike.
        m.drawer(3L)
        // Fires the item as if tapped on the deals screen.
        m.binding.toolbar.menu.performIdentifierAction(R.id.sort_name, 0)
        assertEquals(setOf(R.id.sort_time), m.visibleMenu())
        m.drawer(5L)
        // The sort choice made on deals is already in effect when history opens, with no second
        // tap.
        assertEquals(setOf(R.id.menu_filter, R.id.sort_time), m.visibleMenu())
    }

    @Test
    fun accountSummaryShowsTheStandingAndFollowsItsChanges() {
        val m = main()
        val s = m.binding.summaryInclude
        val acc = State.accounts[AppManager.instance.loggedInUserId]!!
        // Formats with thousands separators and two decimals in US style, for example 12345.6
        // becomes 12,345.60.
        fun money(v: Double) = String.format(Locale.US, "%,.2f", v)
        assertEquals("D-${acc["id"].asString}", s.tvAccount.text.toString())
        assertEquals(money(acc["balance"].asDouble), s.tvBalance.text.toString())
        assertEquals(money(acc["credit"].asDouble), s.tvCredit.text.toString())
        assertEquals("Balance ($):", s.lblBalance.text.toString())
        // With no position open, the margin level reads zero and equity is drawn in red.
        assertEquals("0.00%", s.tvMarginLevel.text.toString())
        val red = m.getColor(R.color.color_red_200)
        assertEquals(red, s.tvEquity.currentTextColor)
        // A position opened on the server: its message makes the app fetch and show the new standing.
        val (ticket, error) = Trading.openPosition(acc, 2, 1, 0.1, "summary")
        assertEquals("", error)
        // The finally block closes the position even when an assertion fails, so the account does
        // not keep an open position for the checks below.
        try {
            assertTrue(AppDriver.idleUntil { s.tvUsedMargin.text.toString() == "100.00" })
            assertEquals(m.getColor(R.color.color_blue_200), s.tvEquity.currentTextColor)
            assertTrue(s.tvMarginLevel.text.endsWith("%"))
        } finally {
            // The position is found again by its ticket among the account's positions; first
            // throws if it has already gone.
            Trading.closePosition(null, ticket, 0.0, "", acc["id"].asString to Trading.positionsOf(acc["id"].asString).first { it["ticketID"].asLong == ticket })
        }
        assertTrue(AppDriver.idleUntil { s.tvUsedMargin.text.toString() == "0.00" })
        assertEquals(red, s.tvEquity.currentTextColor)
        // The icon shows and hides the summary, the row expands and collapses it.
        m.binding.ivSummaryIcon.performClick()
        assertEquals(View.GONE, m.binding.llSummary.visibility)
        m.binding.ivSummaryIcon.performClick()
        assertEquals(View.VISIBLE, m.binding.llSummary.visibility)
        // A tap on the row collapses the summary to its first section; a second tap opens the last
        // section again.
        m.binding.llSummary.performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE),
            listOf(s.layoutSummary1, s.layoutSummary2, s.layoutSummary3, s.layoutSummary4).map { it.visibility })
        m.binding.llSummary.performClick()
        assertEquals(View.VISIBLE, s.layoutSummary4.visibility)
    }

    @Test
    fun accountsAreListedSearchedAndSwitched() {
        val m = main()
        val header = m.drawerManager.headerView
        // Profiles are identified by their index in the login's accounts.
        fun index(id: String) = UserRepository.accounts.indexOfFirst { it.id == id }.toLong()
        assertEquals(mapOf(index("1001") to "Dana Demo (Demo)", index("1002") to "Dana Savings (Demo)"),
            header.profiles!!.associate { it.identifier to it.name!!.textString })
        assertEquals(index("1001"), header.activeProfile!!.identifier)
        m.drawer(8L)
        val list = m.findViewById<RecyclerView>(R.id.rv_accounts)!!
        assertTrue(AppDriver.idleUntil { list.adapter!!.itemCount == 2 })
        // The query is not submitted, so the list filters while typing; only the savings account
        // matches.
        m.findViewById<androidx.appcompat.widget.SearchView>(R.id.search_account)!!.setQuery("savings", false)
        assertTrue(AppDriver.idleUntil { list.adapter!!.itemCount == 1 })
        // Lets the filtered list lay out, so the view holder for position 0 exists before it is
        // clicked.
        settle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val s = m.binding.summaryInclude
        assertTrue(AppDriver.idleUntil { s.tvAccount.text.toString() == "D-1002" })
        assertEquals(String.format(Locale.US, "%,.2f", State.accounts["1002"]!!["balance"].asDouble), s.tvBalance.text.toString())
        assertEquals("1002", AppManager.instance.loggedInUserId)
        // After a switch the screen returns to quotes, whatever screen was open before.
        assertEquals(QuotesFragment::class, m.shown()?.let { it::class })
        // The header marks the account in use: a tap on the first account there switches back, on the second again.
        assertEquals(index("1002"), header.activeProfile!!.identifier)
        header.setActiveProfile(index("1001"), true)
        assertTrue(AppDriver.idleUntil { s.tvAccount.text.toString() == "D-1001" })
        header.setActiveProfile(index("1002"), true)
        assertTrue(AppDriver.idleUntil { s.tvAccount.text.toString() == "D-1002" })
        // The choice is kept: the next login starts on the same account; the header switches back.
        m.drawer(19L)
        val again = main()
        assertEquals("D-1002", again.binding.summaryInclude.tvAccount.text.toString())
        assertEquals(index("1002"), again.drawerManager.headerView.activeProfile!!.identifier)
        again.drawerManager.headerView.setActiveProfile(index("1001"), true)
        assertTrue(AppDriver.idleUntil { again.binding.summaryInclude.tvAccount.text.toString() == "D-1001" })
        // The last chosen account is stored under this key, and it is what the next login uses.
        assertEquals("1001", ATraderApp.prefs.pull("SELECTED_ACCOUNT_ID", ""))
    }

    @Test
    fun settingsAreStoredAndTakeEffect() {
        val played = mutableListOf<ShadowMediaPlayer>()
        // Every media item gets a 60 s duration so the shadow players can prepare and start; the
        // listener records each player the app creates.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> played += player }
        val m = main()
        // The login sound starts; once muted, logging out starts none.
        assertTrue(played.any { it.sourceResId == R.raw.login && it.state == ShadowMediaPlayer.State.STARTED })
        // A fresh lookup is needed after each recreation, because the old fragment belongs to the
        // activity that was replaced.
        fun MainActivity.settings(): View { drawer(16L); return (shown() as SettingsFragment).requireView() }
        // Night mode: the main screen comes back in it.
        val theme = m.settings().findViewById<View>(R.id.chb_theme)!!
        // Must run before the night mode tap, or AppCompat would recreate every leftover activity
        // as well.
        forgetOtherActivities(m)
        theme.performClick()
        settle()
        assertTrue(ATraderApp.prefs.pull("is_night_mode", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The application keeps the current main activity; a different instance proves the screen
        // was recreated.
        val night = ATraderApp.mainActivity
        assertNotSame(m, night)
        assertTrue(night.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_YES != 0)
        // Language: Arabic is stored and the main screen comes back in it, right to left.
        night.settings().findViewById<android.widget.Spinner>(R.id.sp_language)!!.setSelection(1)
        settle()
        assertEquals("ar", ATraderApp.prefs.pull("selectedLanguage", ""))
        val arabic = ATraderApp.mainActivity
        assertNotSame(night, arabic)
        // The strings are read from the recreated activity, whose resources now use the Arabic
        // locale.
        assertEquals("الإعدادات", arabic.getString(R.string.settings))
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.resources.configuration.layoutDirection)
        assertEquals("الأسعار", arabic.binding.bottomNav.menu.findItem(R.id.item_quotes).title.toString())
        val v = arabic.settings()
        v.findViewById<android.widget.EditText>(R.id.et_one_click_amount)!!.setText("2.5")
        // Read back without letting the looper run, so the amount is stored as the text changes.
        assertEquals(2.5, ATraderApp.prefs.pull("oneClickDefaultAmount", 1.0), 0.0)
        // Index 2 of the frequency spinner stores "500".
        v.findViewById<android.widget.Spinner>(R.id.sp_update_frequency)!!.setSelection(2)
        settle()
        assertEquals("500", ATraderApp.prefs.pull("updateFrequency", ""))
        v.findViewById<View>(R.id.chb_sound)!!.performClick()
        assertTrue(ATraderApp.prefs.pull("isMuteSounds", false))
        // Keep the screen on: off clears the window flag and the main screen starts again without it.
        assertTrue(arabic.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        arabic.settings().findViewById<View>(R.id.chb_always_on)!!.performClick()
        assertEquals(0, arabic.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Turning the flag off starts a new main activity; its intent is launched here to check
        // the flag stays off.
        val restarted = AppDriver.start(arabic.next()!!) as MainActivity
        assertEquals(0, restarted.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Biometric login: turning it on needs the device key store (none here); it is tested turning off.
        ATraderApp.prefs.push("isBiometricEnabled", true)
        val biometric = restarted.settings().findViewById<android.widget.CheckBox>(R.id.chb_biometric)!!
        assertTrue(biometric.isChecked)
        biometric.performClick()
        assertFalse(ATraderApp.prefs.pull("isBiometricEnabled", true))
        // Only players created after this point are counted, so the empty list shows that logging
        // out while muted creates no player.
        played.clear()
        restarted.drawer(19L)
        assertTrue(played.isEmpty())
    }

    /**
     * Activities left over from earlier tests (and the finished splash and login screens) stay registered with
     * AppCompat in the shared sandbox, and a night mode change would recreate them all; only [keep] is kept.
     */
    @Suppress("UNCHECKED_CAST")
    private fun forgetOtherActivities(keep: MainActivity) {
        // Reads AppCompat's private static registry of live delegates by reflection.
        val field = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        val delegates = field.get(null) as MutableCollection<java.lang.ref.WeakReference<AppCompatDelegate>>
        // Compares by identity; references whose activity has been collected return null and are
        // dropped too.
        delegates.removeAll { it.get() !== keep.delegate }
    }

    @Test
    fun aboutDepositAndEconomicCalendarAreTitledScreens() {
        val m = main()
        // Each pair is a drawer id and the string its screen must show as the toolbar title.
        for ((id, title) in listOf(17L to R.string.about, 10L to R.string.deposit, 9L to R.string.economic_calendar)) {
            m.drawer(id)
            assertEquals(m.getString(title), m.toolBarText!!.text.toString())
        }
        m.drawer(17L)
        val about = m.shown()!!.requireView()
        assertTrue(about.findViewById<android.widget.TextView>(R.id.tv_server)!!.text.contains("Starbull Demo"))
        // The about screen shows the version name the app reports.
        assertTrue(about.findViewById<android.widget.TextView>(R.id.tv_version)!!.text.contains(ATraderApp.getVersionName()))
    }

    @Test
    fun shareOpensTheChooserWithTheAppText() {
        val m = main()
        m.drawer(18L)
        // The chooser wraps the real send intent in EXTRA_INTENT, which is unwrapped below.
        val chooser = m.next()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Starbull Demo", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("download the Starbull Demo app"))
    }

    @Test
    fun ratingPromptAfterSevenDaysOpensStoreOrFeedbackMail() {
        main()
        // One day in milliseconds, 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        fun again(installedAgo: Long): Pair<MainActivity, RatingBar?> {
            // Moving the install date back makes the app think it has been installed that long.
            ATraderApp.prefs.push("installedDate", System.currentTimeMillis() - installedAgo)
            // Clears dialogs from earlier starts, so only a prompt from this start is found.
            ShadowDialog.reset()
            val m = AppDriver.start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) as MainActivity
            val bar = ShadowDialog.getShownDialogs().firstNotNullOfOrNull { d -> d.window?.decorView?.let { findRatingBar(it) } }
            return m to bar
        }
        // One minute short of seven days gives no prompt, one minute past gives one.
        assertNull(again(7 * day - 60_000).second)
        // Below the bound of four stars: the feedback mail.
        var (m, bar) = again(7 * day + 60_000)
        // Three stars is below four, so the positive button leads to the feedback mail.
        bar!!.rating = 3f
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        @Suppress("DEPRECATION")
        val mail = m.next()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("3 star(s)"))
        // Once rated it is not asked again, until rating is enabled anew.
        assertNull(again(8 * day).second)
        // Clearing the flag enables the prompt again.
        ATraderApp.prefs.push("ratedBefore", false)
        again(8 * day).let { m = it.first; bar = it.second }
        // Four stars reaches the bound, so the store page opens instead of mail.
        bar!!.rating = 4f
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val store = m.next()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.lanredor.starbull", store.dataString)
    }

    /**
     * Searches depth first and returns the first rating bar found, or null when the tree has none.
     */
    private fun findRatingBar(v: View): RatingBar? = when (v) {
        is RatingBar -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findRatingBar(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun inAppUpdateStandInLetsTheMainScreenRunItsLifeCycle() {
        main()
        // A second main activity is built outside the login flow to run a full life cycle.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val m = c.get()
        // The private handler is called by reflection with request code 1, RESULT_OK and no data.
        MainActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(m, 1, Activity.RESULT_OK, null)
        c.pause().stop().destroy()
        // No update flow was started and the screen did not leave for the login screen.
        assertNull(m.next())
    }

    @Test
    fun aNoteFromTheServerIsShownOnce() {
        main()
        AppDriver.awaitRedis()
        // The message is published to the logged in account with the note subject and body in its
        // payload.
        Trading.publish(AppManager.instance.loggedInUserId, 34, "noteId", 1, com.google.gson.JsonObject().apply {
            addProperty("noteSubject", "Notice"); addProperty("noteBody", "Markets close early today.")
        })
        // Only showing plain AlertDialogs whose message is the note body count.
        fun notes() = ShadowDialog.getShownDialogs().filter { it.isShowing && it is android.app.AlertDialog &&
            shadowOf(it).message?.toString() == "Markets close early today." }
        assertTrue(AppDriver.idleUntil { notes().isNotEmpty() })
        // Extra time lets a second copy show if the note were handled twice; exactly one must
        // remain.
        settle()
        assertEquals(1, notes().size)
    }

    @Test
    fun networkChangeLogsOut() {
        val m = main()
        val cm = m.getSystemService(ConnectivityManager::class.java)
        // single() fails unless the app registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        // The network id is the transport plus 100, so every network of one transport has the same
        // id and Wi-Fi and cellular differ.
        fun network(transport: Int) = ShadowNetwork.newInstance(transport + 100).also {
            shadowOf(cm).setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance().also { c -> shadowOf(c).addTransportType(transport) })
        }
        // Waits up to 5 s for a started LoginActivity and returns false on timeout; clearing the
        // queue keeps one logout from being counted by the next check.
        fun loggedOut() = AppDriver.idleUntil(5000) { shadowOf(m).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
            .also { shadowOf(m).clearNextStartedActivities() }
        // The first network only connects, and the same transport reported again leaves the
        // session alone.
        callback.onAvailable(network(NetworkCapabilities.TRANSPORT_WIFI))
        callback.onAvailable(network(NetworkCapabilities.TRANSPORT_WIFI))
        assertFalse(loggedOut())
        // A change of transport logs out.
        callback.onAvailable(network(NetworkCapabilities.TRANSPORT_CELLULAR))
        assertTrue(loggedOut())
        // Losing the network logs out as well.
        callback.onLost(network(NetworkCapabilities.TRANSPORT_CELLULAR))
        assertTrue(loggedOut())
        // After a loss the first network only counts as connecting again.
        callback.onAvailable(network(NetworkCapabilities.TRANSPORT_CELLULAR))
        assertFalse(loggedOut())
        callback.onAvailable(network(NetworkCapabilities.TRANSPORT_WIFI))
        assertTrue(loggedOut())
    }
}
