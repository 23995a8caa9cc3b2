/*
 * Checks two main-screen rules with Robolectric: how the account summary formats and colours a
 * financial standing, and how the account list's search filters users. The first test swaps
 * FSRepository's standing and the user's physical flag, restoring both in finally blocks so later
 * tests see the originals. The second drives AccountAdapter alone on a bare RecyclerView, with no
 * activity.
 */
package com.lanredor.starbull.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.model.FinancialStanding
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.interfaces.AccountCellClickListener
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.adapter.AccountAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 4: the rules the main screen's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MainScreenRulesTest {
    @Test
    fun summaryFormatsValuesAndColoursByMarginLevel() {
        AppDriver.startBackEnd()
        val m = AppDriver.login() as MainActivity
        val s = m.binding.summaryInclude
        // Kept so the finally block can put the real standing back whatever fails.
        val saved = FSRepository.mFs
        try {
            FSRepository.mFs = FinancialStanding().apply {
                accountId = AppManager.instance.loggedInUserId.toLong(); balance = 1234567.891; credit = 250.5
                usedMargin = 200.0; equity = 1500.0; totalPL = -1234.5; marginLevel = 100.0
            }
            m.fillAccountSummary()
            // Two decimals with thousands grouping; the margin level gets a percent sign and a
            // negative P/L keeps its minus.
            assertEquals(listOf("1,234,567.89", "250.50", "200.00", "1,500.00", "-1,234.50", "100.00%"),
                listOf(s.tvBalance, s.tvCredit, s.tvUsedMargin, s.tvEquity, s.tvPl, s.tvMarginLevel).map { it.text.toString() })
            assertEquals("Floating P/L ($):", s.lblPl.text.toString())
            // Exactly 100 is safe (blue); below it every value turns red.
            assertEquals(m.getColor(R.color.color_blue_200), s.tvPl.currentTextColor)
            // Just under the 100 threshold.
            FSRepository.mFs.marginLevel = 99.99
            m.fillAccountSummary()
            assertEquals(m.getColor(R.color.color_red_200), s.tvPl.currentTextColor)
            // A physical account shows only its cash balance: balance + credit - used margin.
            val user = AppManager.instance.currentUser()
            user.isPhysical = true
            ATraderApp.prefs.push("isPhysical", true)
            try {
                m.fillAccountSummary()
                // 1,234,567.891 + 250.5 - 200 = 1,234,618.391, shown as 1,234,618.39 inside the
                // label while the separate balance field is hidden.
                assertEquals("Cash balance ($):1,234,618.39", s.lblBalance.text.toString())
                assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE),
                    listOf(s.layoutSummary1, s.layoutSummary2, s.layoutSummary3, s.layoutSummary4, s.tvBalance).map { it.visibility })
            } finally {
                // Resets the in-memory flag so the user counts as non-physical again.
                user.isPhysical = false
            }
        } finally {
            FSRepository.mFs = saved
        }
    }

    @Test
    fun accountSearchMatchesNamesAndAccountIds() {
        val users = listOf(
            User(id = "1", accountId = "7001", firstName = "Omar", lastName = "Haddad"),
            User(id = "2", accountId = "7002", firstName = "Lina", lastName = "Omari"),
            User(id = "3", accountId = "8100", firstName = "Sami", lastName = "Nasser"))
        // A plain RecyclerView with a linear layout manager is enough to create and bind rows; the
        // click listener does nothing.
        val rv = RecyclerView(RuntimeEnvironment.getApplication())
        rv.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(rv.context)
        val adapter = AccountAdapter(ArrayList(), rv, object : AccountCellClickListener {
            override fun onCellClickListener(user: User, position: Int) {}
        })
        adapter.submitList(users)
        // Sets the query and runs the adapter's filter, waits 300 ms for the results to be
        // published, then binds each remaining row to read its account id.
        fun search(q: String): List<String> {
            adapter.query = q
            adapter.filter.filter(q)
            AppDriver.idleFor(300)
            return (0 until adapter.itemCount).map { i ->
                val holder = adapter.createViewHolder(rv, adapter.getItemViewType(i))
                adapter.bindViewHolder(holder, i)
                holder.itemBinding.tvId.text.toString()
            }
        }
        // OMAR also hits Lina Omari, because Omari contains omar.
        assertEquals(listOf("7001", "7002"), search("OMAR"))          // name, any case
        assertEquals(listOf("7001", "7002"), search("700"))           // account id
        assertEquals(listOf("7002"), search("lina omari"))            // first and last name together
        // 81 matches only 8100; neither 7001 nor 7002 contains it.
        assertEquals(listOf("8100"), search("81"))
        assertEquals(emptyList<String>(), search("zz"))
        // An empty query gives back every user.
        assertEquals(listOf("7001", "7002", "8100"), search(""))
        // A refreshed list keeps the current query (names only).
        adapter.query = "sami"
        // Submitting the full list again applies the stored query, so only Sami's account is left.
        adapter.submitList(users)
        assertEquals(1, adapter.itemCount)
    }
}
