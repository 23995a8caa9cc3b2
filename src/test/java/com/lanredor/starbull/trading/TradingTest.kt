/*
 * Drives the trading screens end to end under Robolectric: market and pending tickets, the deals
 * list with its rows' action menus, net deals, and history. Each test seeds the backend through
 * TradeUi (clean, open, order) or directly on Trading under the State lock, then opens the main
 * activity. It works views by id and waits with idleUntil or idleFor for the app and backend to
 * settle. Some tests change the default TimeZone or stop the backend; restoreZone and finally
 * blocks put them back.
 */
package com.lanredor.starbull.trading

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import backend.Feed
import backend.State
import backend.Trading
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.AppDriver.idleUntil
import com.lanredor.starbull.R
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.trading.TradeUi.click
import com.lanredor.starbull.trading.TradeUi.dealsRow
import com.lanredor.starbull.trading.TradeUi.position
import com.lanredor.starbull.trading.TradeUi.text
import com.lanredor.starbull.trading.TradeUi.type
import com.lanredor.starbull.trading.TradeUi.v
import com.lanredor.starbull.trading.TradeUi.yes
import com.lanredor.starbull.view.DoTradeActivity
import com.lanredor.starbull.view.fragment.HistoryFragment
import com.lanredor.starbull.view.fragment.NetDealsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TradingTest {
    /**
     * The zone is captured when the test instance is created, and restoreZone resets it after each
     * test because deviceZoneOffServerDay changes the default.
     */
    private val zone = TimeZone.getDefault()
    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun f5(x: Double) = String.format(Locale.US, "%.5f", x)
    private fun eur() = SymbolsRepository.getSymbolById(2)!!
    /** Puts the device in a zone whose date differs at this hour from that of the server's clock (GMT+3), from
     *  whose midnight History's "today" counts; returns the server's now. */
    private fun deviceZoneOffServerDay(): Calendar = Calendar.getInstance(Feed.zone).also {
        // Before 13:00 in the server zone, GMT-12 is still on the previous day: 10:00 at GMT+3 is
        // 19:00 the day before. From 13:00 on, GMT+14 is already on the next day: 15:00 at GMT+3
        // is 02:00 the day after.
        TimeZone.setDefault(TimeZone.getTimeZone(if (it[Calendar.HOUR_OF_DAY] < 13) "GMT-12" else "GMT+14"))
    }
    /**
     * Asserting shown and enabled first makes a greyed button fail the test, instead of a click
     * that does nothing, and the wait then proves the ticket accepted the trade.
     */
    private fun DoTradeActivity.press(id: Int) {
        assertTrue("button shown and enabled", v<View>(id).isShown && v<View>(id).isEnabled)
        v<View>(id).performClick()
        assertTrue("ticket closes", idleUntil { isFinishing })
    }

    @Test
    fun marketBuyAndSellFromTheTicketAndGoMarketOnAnOrder() {
        TradeUi.clean("1001")
        // The small 0.05 order on symbol 3 is later sent to market. The 6.0 order on symbol 4 is
        // later refused for free margin.
        val orderId = TradeUi.order("1001", 3, 1, 1.0, 0.05)
        val big = TradeUi.order("1001", 4, 1, 1.0, 6.0)
        val main = TradeUi.main()
        val used = main.binding.summaryInclude.tvUsedMargin
        // The used margin text is recorded once it is filled, so that its change after the two
        // trades can be awaited.
        assertTrue(idleUntil { used.text.isNotEmpty() })
        val usedBefore = used.text.toString()
        for ((button, amount) in listOf(R.id.bBuy to "0.20", R.id.bSell to "0.10")) {
            val t = TradeUi.ticketFromQuotes(main, 2)
            val bid = t.text(R.id.tvBidVal)
            // Waits up to 5000 ms for the bid text to change, which proves the open ticket keeps
            // updating from the feed.
            assertTrue("the ticket's quote follows the feed", idleUntil(5000) { t.text(R.id.tvBidVal) != bid })
            t.type(R.id.etAmount, amount)
            t.press(button)
        }
        val buy = TradeUi.awaitPosition { it.posCurrencyId == 2 && it.posType == 1 && it.posAmount == 0.2 }
        val sell = TradeUi.awaitPosition { it.posCurrencyId == 2 && it.posType == 2 && it.posAmount == 0.1 }
        assertTrue(idleUntil { used.text.toString() != usedBefore })
        assertTrue(used.text.toString(), used.text.contains("300"))
        assertEquals("EURUSD, Buy 0.20", dealsRow(main, buy.ticketID)!!.findViewById<TextView>(R.id.tv_name)!!.text.toString())
        assertNotNull(dealsRow(main, sell.ticketID))

        dealsRow(main, orderId)!!.performClick()
        // The short idle lets the row's action menu appear before its item is clicked.
        AppDriver.idleFor(100)
        click(R.id.ll_go_market)
        yes()
        TradeUi.awaitPosition { it.posCurrencyId == 3 && it.posType == 1 && it.posAmount == 0.05 }
        assertTrue(idleUntil { TradesRepository.getPendingOrderById(orderId) == null })

        // A market trade the server refuses leaves its order pending.
        dealsRow(main, big)!!.performClick()
        AppDriver.idleFor(100)
        click(R.id.ll_go_market)
        yes()
        assertTrue(idleUntil { TradeUi.shownTexts().any { it.startsWith("Not enough free margin") } })
        // The extra two seconds give any late processing time to remove the order before the test
        // checks that it is still pending on the server.
        AppDriver.idleFor(2000)
        assertTrue(synchronized(State) { Trading.ordersOf("1001").any { it.get("orderId").asLong == big } })
    }

    @Test
    fun pendingOrderPlacedWithExpiryThenModifiedAndCancelledFromDeals() {
        TradeUi.clean("1001")
        val main = TradeUi.main()
        val t = TradeUi.ticketFromQuotes(main, 2)
        t.v<View>(R.id.rPending).performClick()
        t.v<View>(R.id.rBuyLimit).performClick()
        // A buy limit must sit below the ask, so it is placed 0.05 under it.
        val price = eur().askWithSpread - 0.05
        t.type(R.id.etAmount, "0.05")
        t.type(R.id.etAtPrice, f5(price))
        t.type(R.id.etSl, f5(price - 0.01))
        t.type(R.id.etTp, f5(price + 0.01))
        t.v<View>(R.id.et_expiry).performClick()
        AppDriver.idleFor(300)
        val picker = t.supportFragmentManager.findFragmentByTag("Select Expiry") as DialogFragment
        // The picker is confirmed with its preset date, and the ticket then shows it as
        // yyyy-MM-dd.
        picker.dialog!!.findViewById<View>(com.google.android.material.R.id.confirm_button)!!.performClick()
        AppDriver.idleFor(200)
        val expiry = t.text(R.id.et_expiry)
        assertTrue(expiry, expiry.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        t.press(R.id.bPlace)
        var order: Trade? = null
        assertTrue(idleUntil { order = TradesRepository.mEntryOrders.firstOrNull { it.posCurrencyId == 2 }; order != null })
        val id = order!!.orderId
        // The chosen buy limit is stored as order type 1.
        assertEquals(1, order!!.orderType)
        assertEquals(expiry, order!!.expiryDate)
        assertEquals(f5(price - 0.01), f5(order!!.orderSLPrice))
        assertEquals(f5(price + 0.01), f5(order!!.orderTPPrice))

        // The modify ticket opens prefilled with the order's price and type.
        val m = TradeUi.ticketFromDeals(main, id, R.id.ll_modify)
        assertEquals(f5(price), m.text(R.id.etAtPrice))
        assertTrue(m.v<RadioButton>(R.id.rBuyLimit).isChecked)
        m.type(R.id.etAtPrice, f5(price - 0.002))
        m.press(R.id.bModifyPending)
        // Comparing at five decimals avoids floating noise, and the 0.0 fallback keeps the wait
        // going while the order is briefly absent.
        assertTrue(idleUntil { f5(TradesRepository.getPendingOrderById(id)?.orderPrice ?: 0.0) == f5(price - 0.002) })

        dealsRow(main, id)!!.performClick()
        AppDriver.idleFor(100)
        click(R.id.ll_cancel)
        yes()
        assertTrue(idleUntil { TradesRepository.getPendingOrderById(id) == null })
        assertNull(dealsRow(main, id))
    }

    @Test
    fun closePartlyByHedgeWithSltpAndFully() {
        TradeUi.clean("1001")
        // A buy of 0.30 and a sell of 0.10 on the same symbol give the hedge close a counterpart.
        val a = TradeUi.open("1001", 2, 1, 0.30)
        val b = TradeUi.open("1001", 2, 2, 0.10)
        val main = TradeUi.main()
        assertTrue(idleUntil { position(b) != null })

        var t = TradeUi.ticketFromDeals(main, a, R.id.ll_close)
        assertEquals("0.30", t.text(R.id.etAmount))
        assertTrue(t.text(R.id.bClose), t.text(R.id.bClose).startsWith("Close Buy 0.30 @"))
        // An amount above the 0.30 held disables Close.
        t.type(R.id.etAmount, "0.40")
        assertFalse(t.v<View>(R.id.bClose).isEnabled)
        t.type(R.id.etAmount, "0.10")
        t.press(R.id.bClose)
        // Closing 0.10 of 0.30 leaves 0.20, compared within 1e-9.
        assertTrue(idleUntil { position(a)?.posOpenAmount?.let { Math.abs(it - 0.2) < 1e-9 } == true })

        t = TradeUi.ticketFromDeals(main, a, R.id.ll_close_hedge)
        val spinner = t.v<Spinner>(R.id.spTicketSelect)
        // The first entry is "N/A", and the only opposite position on the symbol is listed after
        // it.
        assertEquals(listOf("N/A", "Ticket#: $b (SELL, 0.10)"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() })
        // Close by hedge stays disabled until a ticket is chosen.
        assertFalse(t.v<View>(R.id.bCloseByHedge).isEnabled)
        spinner.setSelection(1)
        TradeUi.relayout(spinner)
        AppDriver.idleFor(200)
        // Once the sell is chosen, the amount becomes its 0.10.
        assertEquals("0.10", t.text(R.id.etAmount))
        t.press(R.id.bCloseByHedge)
        // The hedge close removes the sell and leaves the buy at 0.20 - 0.10 = 0.10.
        assertTrue(idleUntil { position(b) == null && position(a)?.posOpenAmount?.let { Math.abs(it - 0.1) < 1e-9 } == true })

        t = TradeUi.ticketFromDeals(main, a, R.id.ll_manage)
        val bid = eur().bidWithSpread
        // For a buy, the SL goes below the bid and the TP above it.
        t.type(R.id.etSl, f5(bid - 0.05))
        t.type(R.id.etTp, f5(bid + 0.05))
        t.press(R.id.bModifyMarket)
        assertTrue(idleUntil { TradesRepository.mSltpOrders.any { it.posTicketID == a } })
        // the row shows it at its next bind: TradeDiffCallback compares only the position fields
        assertEquals(f5(bid - 0.05), f5(position(a)!!.SL))

        t = TradeUi.ticketFromDeals(main, a, R.id.ll_close)
        // The close ticket is prefilled with the remaining 0.10. Closing it must also remove the
        // position's SL/TP order.
        assertEquals("0.10", t.text(R.id.etAmount))
        t.press(R.id.bClose)
        assertTrue(idleUntil { position(a) == null && TradesRepository.mSltpOrders.none { it.posTicketID == a } })
    }

    @Test
    fun closeAllByHedgeThatFailsLeavesThePositionsOpenInFull() {
        TradeUi.clean("1001")
        val a = TradeUi.open("1001", 2, 1, 0.30)
        val b = TradeUi.open("1001", 2, 2, 0.10)
        val main = TradeUi.main()
        assertTrue(idleUntil { position(b) != null })
        fun closeAll() {
            dealsRow(main, a)!!.performClick()
            AppDriver.idleFor(100)
            click(R.id.ll_close_all)
            yes()
        }
        // Checks that both positions still hold their opening amounts of 0.30 and 0.10.
        fun full() = Math.abs(position(a)!!.posOpenAmount - 0.30) < 1e-9 && Math.abs(position(b)!!.posOpenAmount - 0.10) < 1e-9

        // The sell was closed on the server before the app heard of it: the server refuses and says why.
        synchronized(State) { Trading.positionsOf("1001").removeIf { it.get("ticketID").asLong == b } }
        closeAll()
        assertTrue(idleUntil { TradeUi.shownTexts().any { it.startsWith("Position not found") } })
        assertTrue(full())

        // With the backend stopped the request gets no reply. Both positions must stay in full,
        // and the finally block restarts the backend for later tests.
        backend.BackEnd.stop()
        try {
            closeAll()
            assertTrue(idleUntil { full() })
        } finally {
            backend.BackEnd.start()
        }
    }

    @Test
    fun outOfRangeValuesGreyTheButtonsAndQuestionButtonsShowTheRange() {
        val main = TradeUi.main()
        var t = TradeUi.ticketFromQuotes(main, 4)   // XAUUSD: 0.10 to 20.00 lots, in steps of 0.10
        fun check(id: Int, ok: Boolean, okColor: Int, what: String) {
            val b = t.v<View>(id)
            assertEquals(what, ok, b.isEnabled)
            // An enabled button shows its own colour; a disabled one is Color.GRAY.
            assertEquals(what, if (ok) t.getColor(okColor) else Color.GRAY, TradeUi.colorOf(b))
        }
        // 20.10 is above the maximum, 0.15 is off the 0.10 step, 0.05 is below the minimum, and
        // empty has no value. 20.00 and 0.30 are valid.
        for ((amount, ok) in listOf("20.10" to false, "0.15" to false, "0.05" to false, "" to false, "20.00" to true, "0.30" to true)) {
            t.type(R.id.etAmount, amount)
            check(R.id.bBuy, ok, R.color.color_blue_700, "buy $amount")
            check(R.id.bSell, ok, R.color.color_red_price, "sell $amount")
        }
        t.v<View>(R.id.bAmountQuestion).performClick()
        assertTrue(idleUntil { "0.10 < Value < 20.00" in TradeUi.shownTexts() })

        t = TradeUi.ticketFromQuotes(main, 2)
        t.v<View>(R.id.rPending).performClick()
        t.v<View>(R.id.rBuyLimit).performClick()
        t.type(R.id.etAtPrice, f5(eur().askWithSpread + 0.01))
        // A buy limit above the ask is rejected.
        check(R.id.bPlace, false, R.color.color_red_200, "price above ask")
        t.v<View>(R.id.bPriceQuestion).performClick()
        assertTrue(idleUntil { TradeUi.shownTexts().any { it.startsWith("Value < ") } })
        val price = eur().askWithSpread - 0.05
        t.type(R.id.etAtPrice, f5(price))
        check(R.id.bPlace, true, R.color.color_red_200, "price below ask")
        t.type(R.id.etSl, f5(price + 0.001))
        check(R.id.bPlace, false, R.color.color_red_200, "SL above price")
        t.v<View>(R.id.bSLQuestion).performClick()
        // The SL hint is one pip under the price: for 1.05000 it reads "Value < 1.04990".
        assertTrue(idleUntil { "Value < " + f5(price - 0.0001) in TradeUi.shownTexts() })
        t.type(R.id.etSl, f5(price - 0.001))
        t.type(R.id.etTp, f5(price - 0.001))
        check(R.id.bPlace, false, R.color.color_red_200, "TP below price")
        t.v<View>(R.id.bTPQuestion).performClick()
        // The TP hint is one pip over the price: for 1.05000 it reads "Value > 1.05010".
        assertTrue(idleUntil { "Value > " + f5(price + 0.0001) in TradeUi.shownTexts() })
        t.type(R.id.etTp, f5(price + 0.001))
        check(R.id.bPlace, true, R.color.color_red_200, "TP above price")
        // A past expiry date disables placing even though price, SL and TP are valid.
        t.type(R.id.et_expiry, "2000-01-01")
        t.type(R.id.etTp, f5(price + 0.002))
        check(R.id.bPlace, false, R.color.color_red_200, "expired")
        // The expiry button empties the field, which enables placing again.
        t.v<View>(R.id.bExpiryDate).performClick()
        assertEquals("", t.text(R.id.et_expiry))
        check(R.id.bPlace, true, R.color.color_red_200, "expiry cleared")
    }

    @Test
    fun dealsGroupedSortedSelectedAndRefreshedOnRedisTokens() {
        TradeUi.clean("1001")
        // A buy on symbol 3, a sell on symbol 2 and a pending order on symbol 4, so that sorting
        // and sections can be seen.
        val g = TradeUi.open("1001", 3, 1, 0.10)
        val e = TradeUi.open("1001", 2, 2, 0.20)
        val o = TradeUi.order("1001", 4, 3, 9999.0, 0.5)
        val main = TradeUi.main()
        assertTrue(idleUntil { position(e) != null && TradesRepository.getPendingOrderById(o) != null })
        TradeUi.dealsRows(main)
        shadowOf(main).clickMenuItem(R.id.sort_name)
        // Each row is mapped to its ticket text, to "header" for a section header with a select
        // control, or to "empty" otherwise.
        fun layout() = TradeUi.dealsRows(main).map { r ->
            r.findViewById<TextView>(R.id.tv_ticket)?.text?.toString()
                ?: r.findViewById<TextView>(R.id.tv_select)?.let { "header" } ?: "empty"
        }
        // Sorted by name, EURUSD (e) comes before GBPUSD (g) in the positions section, then the
        // orders section follows with its own header.
        assertEquals(listOf("header", "$e", "$g", "header", "$o"), layout())

        val header = TradeUi.dealsRows(main)[0]
        header.findViewById<View>(R.id.tv_select)!!.performClick()
        assertEquals("Unselect all", header.findViewById<TextView>(R.id.tv_select)!!.text.toString())
        assertTrue(TradesRepository.mPositions.all { it.isChecked })
        TradeUi.advance(5000)
        header.findViewById<View>(R.id.tv_close)!!.performClick()
        yes()
        assertTrue(idleUntil { TradesRepository.mPositions.isEmpty() })
        // Either close message is accepted, since both positions close together.
        assertTrue(idleUntil { TradeUi.shownTexts().any { it == "Position #$e closed" || it == "Position #$g closed" } })
        // The positions section keeps its header with an empty row, and the orders section is
        // unchanged.
        assertEquals(listOf("header", "empty", "header", "$o"), layout())

        TradeUi.advance(5000)
        val n = TradeUi.open("1001", 5, 1, 0.01)
        assertTrue(idleUntil { dealsRow(main, n) != null })
        assertTrue(idleUntil { "Position #$n opened" in TradeUi.shownTexts() })

        // another position moves the orders' header down; its "Select all" still picks the orders only
        val m = TradeUi.open("1001", 5, 1, 0.01)
        assertTrue(idleUntil { dealsRow(main, m) != null })
        // The second select header belongs to the orders section.
        TradeUi.dealsRows(main).filter { it.findViewById<View>(R.id.tv_select) != null }[1].findViewById<View>(R.id.tv_select)!!.performClick()
        assertTrue(TradesRepository.mPositions.none { it.isChecked })
        assertTrue(TradesRepository.getPendingOrderById(o)!!.isChecked)
    }

    @Test
    fun netDealsSumPerSymbolExpandAndClose() {
        TradeUi.clean("1001")
        // Two EURUSD buys and one EURUSD sell, plus a GBPUSD sell, to check netting per symbol and
        // side.
        val b1 = TradeUi.open("1001", 2, 1, 0.10)
        val b2 = TradeUi.open("1001", 2, 1, 0.20)
        val s1 = TradeUi.open("1001", 2, 2, 0.05)
        val s2 = TradeUi.open("1001", 3, 2, 0.10)
        val main = TradeUi.main()
        assertTrue(idleUntil { position(s2) != null })
        TradeUi.tab(main, R.id.item_net_deals)
        val rv = TradeUi.fragment<NetDealsFragment>(main)!!.requireView().findViewById<RecyclerView>(R.id.rv_net_deals)!!
        fun names() = TradeUi.rows(rv).map { it.findViewById<TextView>(R.id.tv_name)!!.text.toString() }
        fun price(t: Long) = position(t)!!.posPrice
        // The weighted open price: buys at 1.10000 and 1.10300 give (0.11 + 0.2206) / 0.3 =
        // 1.10200.
        val avg = (0.1 * price(b1) + 0.2 * price(b2)) / 0.3
        val g5 = { x: Double -> String.format(Locale.US, "%.5f", x) }
        // Buys and sells on the same symbol give separate rows, so four positions make three rows.
        assertTrue(idleUntil { names().size == 3 })
        assertEquals(listOf("EURUSD, Buy 0.30 @" + g5(avg), "EURUSD, Sell 0.05 @" + g5(price(s1)),
            "GBPUSD, Sell 0.10 @" + g5(price(s2))), names())

        fun rowY(i: Int) = TradeUi.rows(rv)[i].let { it.top + it.height / 2f }
        // A 1000 ms hold expands the row, which shows 0.05 hedged, the opposite sell's amount.
        TradeUi.tap(rv, 100f, rowY(0), holdMillis = 1000)
        val row = TradeUi.rows(rv)[0]
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.layout_bottom)!!.visibility)
        assertEquals("0.05", row.findViewById<TextView>(R.id.tv_hedged)!!.text.toString())

        // A short tap opens the close popup prefilled with the full 0.30.
        TradeUi.tap(rv, 100f, rowY(0))
        val popup = ShadowDialog.getLatestDialog()
        assertEquals("0.30", popup.findViewById<TextView>(R.id.et_amount)!!.text.toString())
        // "." is not a number, so the empty-amount alert shows and is dismissed before a valid
        // amount is tried.
        popup.findViewById<TextView>(R.id.et_amount)!!.text = "."
        click(R.id.b_close)
        assertTrue(main.getString(R.string.net_deal_empty_amount) in TradeUi.shownTexts())
        yes()
        popup.findViewById<TextView>(R.id.et_amount)!!.text = "0.15"
        click(R.id.b_close)
        yes()
        // With 0.15 left and b1 gone, the close took all of b1's 0.10 and 0.05 of b2.
        assertTrue(idleUntil { names().firstOrNull()?.startsWith("EURUSD, Buy 0.15 @") == true })
        assertNull(position(b1))

        TradeUi.tap(rv, 100f, rowY(0))
        assertEquals("0.15", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.et_amount)!!.text.toString())
        click(R.id.b_close)
        yes()
        // Closing the remaining 0.15 removes the EURUSD buy row, leaving the sell first.
        assertTrue(idleUntil { names().size == 2 && names()[0].startsWith("EURUSD, Sell") })

        // A refusal that arrives after the screen is gone is still shown.
        NetDealsFragment().showResponseAlert("No sell at loss")
        assertTrue(idleUntil { main.getString(R.string.no_sell_at_loss) in TradeUi.shownTexts() })
    }

    @Test
    fun historyTodayStartsAtMidnightInGmtPlus3() {
        val gmt3 = deviceZoneOffServerDay()
        val main = TradeUi.main("trader", "trader123")
        TradeUi.tab(main, R.id.item_history)
        // fromDate must be midnight of the server's date, formatted from the server-zone calendar,
        // even though the device's date differs.
        assertEquals(String.format(Locale.US, "%tF 00:00:00", gmt3), TradeUi.fragment<HistoryFragment>(main)!!.fromDate)
    }

    @Test
    fun historyPeriodsCustomDatesTypeFilterAndTotals() {
        AppDriver.startBackEnd()
        deviceZoneOffServerDay()
        val acc = "2001"
        // Record times are written in the server zone, while daysAgo counts days in the device's
        // shifted default zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply { timeZone = Feed.zone }
        fun daysAgo(d: Int) = Calendar.getInstance().apply { add(Calendar.DATE, -d) }
        synchronized(State) {
            Trading.historyOf(acc).clear()
            // An open buy, its close with a profit of 12.5, and a deposit of 100, all dated now.
            Trading.record(acc, 1, "Buy", 2, 7001, 0.1, 1.08, "")
            Trading.record(acc, 2, "Buy", 2, 7001, 0.1, 1.08, "", 1.09, 12.5)
            Trading.record(acc, 3, "Deposit", 1, 0, 100.0, 0.0, "")
            for ((d, kind, amount) in listOf(Triple(5, "Deposit", 40.0), Triple(20, "Withdrawal", 30.0))) {
                Trading.record(acc, 3, kind, 1, 0, amount, 0.0, "")
                val at = fmt.format(daysAgo(d).time) + ".000"
                // The last record is backdated by rewriting both its dateTime and openDate, with
                // zero milliseconds appended.
                Trading.historyOf(acc).last().apply { addProperty("dateTime", at); addProperty("openDate", at) }
            }
        }
        val main = TradeUi.main("trader", "trader123")
        TradeUi.tab(main, R.id.item_history)
        val f = TradeUi.fragment<HistoryFragment>(main)!!
        val rv = f.requireView().findViewById<RecyclerView>(R.id.rv_history)!!
        fun total(id: Int) = TradeUi.rows(rv).last().findViewById<TextView>(id)!!.text.toString().trim()
        fun await(rows: Int) = assertTrue("$rows rows", idleUntil { TradeUi.rows(rv).size == rows })
        val tabs = f.requireView().findViewById<View>(R.id.tab_period)!!
        fun period(i: Int) {
            TradeUi.relayout(tabs)
            // The period strip is split into five equal tabs and the centre of tab i is tapped.
            TradeUi.tap(tabs, (i + 0.5f) * tabs.width / 5, tabs.height / 2f)
        }

        await(3)                                   // today: close, deposit (open rows are off by default), totals
        assertEquals("12.50", total(R.id.tv_profit))
        assertEquals("100.00", total(R.id.tv_deposit))
        // The next period also takes in the deposit from 5 days ago: 100 + 40 = 140 over four
        // rows.
        period(1)
        await(4)
        assertEquals("140.00", total(R.id.tv_deposit))
        period(3)
        assertEquals(View.VISIBLE, f.requireView().findViewById<View>(R.id.ll_custom_day)!!.visibility)
        // A custom range from 25 to 15 days ago holds only the withdrawal from 20 days ago, so two
        // rows remain, it and the totals.
        for ((field, d) in listOf(R.id.et_start_date to 25, R.id.et_end_date to 15)) {
            f.requireView().findViewById<View>(field)!!.performClick()
            val c = daysAgo(d)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            AppDriver.idleFor(100)
        }
        assertEquals(daysAgo(25).let { String.format(Locale.US, "%tF", it) }, f.requireView().findViewById<TextView>(R.id.et_start_date)!!.text.toString())
        f.requireView().findViewById<View>(R.id.bOK)!!.performClick()
        await(2)
        assertEquals("-30.00", total(R.id.tv_withdrawal))
        assertEquals("0.00", total(R.id.tv_deposit))
        period(2)
        // This period reaches back to the withdrawal: the close, both deposits, the withdrawal and
        // the totals make five rows.
        await(5)
        assertEquals("-30.00", total(R.id.tv_withdrawal))

        shadowOf(main).clickMenuItem(R.id.menu_filter)
        // Turning off money rows leaves only the close and the totals, so deposits total 0.00
        // while the profit stays 12.50.
        click(R.id.ll_money)
        click(R.id.btn_done)
        await(2)
        assertEquals("0.00", total(R.id.tv_deposit))
        assertEquals("12.50", total(R.id.tv_profit))
    }
}
