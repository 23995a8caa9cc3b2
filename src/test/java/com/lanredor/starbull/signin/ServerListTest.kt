/*
 * Tests the server picker that is opened from the login screen's server line. It covers the
 * sectioned list, the keyword search that takes effect from three letters, and what picking a
 * server changes: preferences, the Redis host, the base URL, the login screen's options and the
 * biometric flags. It also covers the order of the recent section. openList, rows, search and pick
 * drive the RecyclerView through its visible children only, and rows marks section headers with
 * "#" so a whole screen can be compared as one list. Two further tests cover a view model fetch
 * with the backend stopped and an empty server directory on the backend.
 */
package com.lanredor.starbull.signin

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackEnd
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.view.ServerListActivity
import com.lanredor.starbull.view.viewmodel.ServerListViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    @After
    fun tearDown() = AppDriver.clearPrefs()

    /**
     * Clicks the server line, starts the activity the login screen asked for, and waits until at
     * least one row is shown.
     */
    private fun openList(login: Activity): ServerListActivity {
        login.findViewById<View>(R.id.text_server)!!.performClick()
        val list = AppDriver.start(SignIn.started(login)!!) as ServerListActivity
        AppDriver.idleUntil { rows(list).isNotEmpty() }
        return list
    }

    /** What the list shows, top down; section headers as "#" and their text. */
    private fun rows(list: Activity): List<String> {
        // Only children currently attached to the RecyclerView are read, so rows scrolled off
        // screen are not included.
        val rv = list.findViewById<RecyclerView>(R.id.rv_server_list)!!
        // A row without a name view is treated as a header; the !! fails the test if a row has
        // neither view.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.text_name)?.text?.toString()
                ?: ("#" + row.findViewById<TextView>(R.id.tv_header)!!.text)
        }
    }

    private fun search(list: Activity, text: String): List<String> {
        SignIn.type(list.window.decorView, R.id.server_search, text)
        // Gives the filter 200 ms to apply before the rows are read.
        AppDriver.idleFor(200)
        return rows(list)
    }

    private fun pick(list: Activity, name: String) {
        val rv = list.findViewById<RecyclerView>(R.id.rv_server_list)!!
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_name)?.text?.toString() == name }.performClick()
        AppDriver.idleFor(200)
    }

    @Test
    fun aFailedFetchOfTheListEndsTheLoadingWithItsError() {
        SignIn.fresh()
        // The view model is built directly on the Robolectric application, with no activity around
        // it.
        val model = ServerListViewModel(RuntimeEnvironment.getApplication())
        BackEnd.stop()
        try {
            model.fetchServers(true)
            // The long wait lets the connection attempt to the stopped backend fail before the
            // loading flag is checked.
            assertTrue(AppDriver.idleUntil(20000) { model.mShowProgressBar.value == false })
            // Once loading ends, an API error value has been set.
            assertNotNull(model.mShowApiError.value)
        } finally {
            BackEnd.start()
        }
    }

    @Test
    fun pickingAServerMakesItCurrentForTheNextLogin() {
        SignIn.fresh()
        val login = SignIn.loginScreen()
        val list = openList(login)
        val recent = "#" + list.getString(R.string.header_recent_servers)
        val recommended = "#" + list.getString(R.string.header_recommend)
        // On first opening, the recent section holds only the demo server, followed by the
        // recommended header.
        assertEquals(listOf(recent, "Starbull Demo", recommended), rows(list))
        // "gold" finds Northwind Markets although its name lacks that word, so the search also
        // matches on keywords.
        assertEquals(listOf("Northwind Markets"), search(list, "gold"))
        pick(list, "Northwind Markets")
        // Picking a server finishes the list activity.
        assertTrue(list.isFinishing)
        assertEquals("Northwind Markets", ServersRepository.currentServer.companyName)
        assertEquals("Northwind Markets", ATraderApp.prefs.pull("selectedServerName", ""))
        // The picked server's Redis host is saved to preferences.
        assertEquals("127.0.0.1:6391", ATraderApp.prefs.pull("SELECTED_SERVER_REDIS_HOST", ""))
        val northwind = "http://localhost:${BackEnd.port}/"
        assertEquals(northwind, AppManager.instance.baseUrl)

        // The next start comes back on that server: its name, no demo sign-up, no real account, no after-login message.
        val again = SignIn.loginScreen()
        // A server picked earlier is named on the next login screen, and that screen hides the
        // demo sign-up and real-account buttons.
        assertEquals("Server: Northwind Markets", again.findViewById<TextView>(R.id.text_server)!!.text.toString())
        assertEquals(View.GONE, again.findViewById<View>(R.id.register_btn)!!.visibility)
        assertEquals(View.GONE, again.findViewById<View>(R.id.btn_real)!!.visibility)
        // The Redis client has picked up the saved host.
        assertEquals("127.0.0.1:6391", JedisClient.redisUrl)
        val main = SignIn.loginToMain(again, "demo", "demo123")
        assertEquals("D-1001", main.binding.summaryInclude.tvAccount.text.toString())
        assertEquals("Northwind Markets", AppManager.instance.currentServerName)
        // Retrofit is built on the picked server's base URL.
        assertEquals(northwind, RetrofitClient.getRetrofit().build().baseUrl().toString())
        // This server shows no welcome alert after login.
        assertNull(SignIn.alertSaying("Welcome to the Starbull demo server."))
    }

    @Test
    fun theListFiltersByKeywordFromThreeLettersAndKeepsRecentServersFirst() {
        SignIn.fresh()
        val login = SignIn.loginScreen()
        val list = openList(login)
        val recent = "#" + list.getString(R.string.header_recent_servers)
        val recommended = "#" + list.getString(R.string.header_recommend)
        assertEquals(listOf("Starbull Demo"), search(list, "DEMO"))
        // One or two letters leave the list as it was.
        assertEquals(listOf("Starbull Demo"), search(list, "no"))
        assertEquals(listOf("Northwind Markets"), search(list, "nort"))
        // A term with no match leaves the list empty, headers included.
        assertEquals(emptyList<String>(), search(list, "zzz"))
        // Clearing the search restores the full list with both headers.
        assertEquals(listOf(recent, "Starbull Demo", recommended), search(list, ""))
        // Another company clears the biometric set-up of the previous one.
        ATraderApp.prefs.push("isBiometricEnabled", true)
        ATraderApp.prefs.push("isFirstRun", false)
        // Narrows the list first so that the Northwind row is visible and can be picked.
        search(list, "northwind")
        pick(list, "Northwind Markets")
        // Switching company resets biometrics to off and marks the next start as a first run
        // again.
        assertEquals(false, ATraderApp.prefs.pull("isBiometricEnabled", true))
        assertEquals(true, ATraderApp.prefs.pull("isFirstRun", false))

        // The most recently picked server heads the recent section.
        val second = openList(login)
        // The server picked last comes first in the recent section.
        assertEquals(listOf(recent, "Northwind Markets", "Starbull Demo", recommended), rows(second))
        pick(second, "Starbull Demo")
        // Recent server names are stored joined by "|", each name once.
        assertEquals("Northwind Markets|Starbull Demo", ATraderApp.prefs.pull("SERVER_NAMES", ""))
    }

    @Test
    fun anEmptyDirectoryStillLeadsToTheLoginScreen() {
        SignIn.fresh()
        // Swaps the backend's server list for an empty array under the State lock, keeping the old
        // list to put back.
        val servers = synchronized(backend.State) { backend.State.servers.also { backend.State.servers = com.google.gson.JsonArray() } }
        try {
            // Even with an empty directory, startup lands on LoginActivity.
            assertEquals(com.lanredor.starbull.view.LoginActivity::class.java, SignIn.loginScreen().javaClass)
        } finally {
            // Restores the directory so that later tests see the servers again.
            synchronized(backend.State) { backend.State.servers = servers }
        }
    }
}
