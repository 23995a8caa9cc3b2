/*
 * Tests the trading ticket's rules, a net deal's margin under each hedge calculation type, and a
 * NetDeal's round trip through a Parcel. Each test runs under Robolectric. The ticket tests reach
 * the UI through the TradeUi helpers and block with idleUntil until the app catches up. Two tests
 * change shared state, the backend account's isPhysical flag and GenericPolicyRepository's policy,
 * and each restores it in a finally block so later tests see the usual values.
 */
package com.lanredor.starbull.trading

import android.view.View
import backend.State
import com.google.gson.Gson
import com.lanredor.starbull.AppDriver.idleUntil
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.GenericPolicy
import com.lanredor.starbull.data.model.NetDeal
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.GenericPolicyRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.trading.TradeUi.text
import com.lanredor.starbull.trading.TradeUi.type
import com.lanredor.starbull.trading.TradeUi.v
import com.lanredor.starbull.trading.TradeUi.yes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TradingRulesTest {
    /**
     * Locale.US keeps '.' as the decimal mark whatever the default locale is, so the typed prices
     * read the same on any machine.
     */
    private fun f5(x: Double) = String.format(Locale.US, "%.5f", x)

    @Test
    fun physicalAccountConfirmsBeforeBuyingAndSeesItsMaxQuantities() {
        TradeUi.clean("2001")
        // The backend account is changed under the State lock. The finally block resets the flag
        // so other tests on account 2001 trade as non-physical.
        val account = synchronized(State) { State.accounts["2001"]!!.apply { addProperty("isPhysical", true) } }
        try {
            val main = TradeUi.main("trader", "trader123")
            var t = TradeUi.ticketFromQuotes(main, 2)
            // (balance + credit - used margin) / required margin per lot
            val max = (account["balance"].asDouble + account["credit"].asDouble) / 1000
            // The value is shown to two decimals; a balance of 5000 with no credit would read "Max
            // buy quantity: 5.00 EURUSD".
            assertEquals("Max buy quantity: " + String.format(Locale.US, "%.2f", max) + " EURUSD", t.text(R.id.tvMaxAmount))
            // With nothing held, a physical account has no Sell button on the ticket.
            assertEquals(View.GONE, t.v<View>(R.id.bSell).visibility)
            t.type(R.id.etAmount, "0.20")
            t.v<View>(R.id.bBuy).performClick()
            assertTrue(idleUntil { "Do you want to Buy 0.20 EURUSD?" in TradeUi.shownTexts() })
            yes()
            assertTrue(idleUntil { t.isFinishing })
            TradeUi.awaitPosition { it.posCurrencyId == 2 && it.posAmount == 0.2 }
            // A fresh ticket is opened because the first one has closed; the new one must now
            // offer selling exactly the 0.20 just bought.
            t = TradeUi.ticketFromQuotes(main, 2)
            assertEquals(View.VISIBLE, t.v<View>(R.id.bSell).visibility)
            assertEquals("Max sell quantity: 0.20 EURUSD", t.text(R.id.tvMaxSellAmount))
        } finally {
            synchronized(State) { account.addProperty("isPhysical", false) }
        }
    }

    @Test
    fun pendingPriceSlAndTpSidesPerOrderType() {
        val main = TradeUi.main()
        val t = TradeUi.ticketFromQuotes(main, 2)
        val s = SymbolsRepository.getSymbolById(2)!!
        t.v<View>(R.id.rPending).performClick()
        t.type(R.id.etAmount, "0.05")
        // Fails with the given message when bPlace's enabled state differs from ok.
        fun place(what: String, ok: Boolean) = assertEquals(what, ok, t.v<View>(R.id.bPlace).isEnabled)
        // order type -> whether its price lies below the quote
        for ((radio, below) in listOf(R.id.rBuyLimit to true, R.id.rBuyStop to false, R.id.rSellLimit to false, R.id.rSellStop to true)) {
            // Buy orders are checked against the ask, sell orders against the bid.
            val buy = radio == R.id.rBuyLimit || radio == R.id.rBuyStop
            t.v<View>(radio).performClick()
            // SL and TP are cleared first so values left from the previous order type cannot block
            // the price check.
            t.type(R.id.etSl, "")
            t.type(R.id.etTp, "")
            val quote = if (buy) s.askWithSpread else s.bidWithSpread
            val price = if (below) quote - 0.05 else quote + 0.05
            // The mirrored price, 0.05 on the wrong side of the quote, must disable placing.
            t.type(R.id.etAtPrice, f5(if (below) quote + 0.05 else quote - 0.05))
            place("$radio price on the wrong side", false)
            t.type(R.id.etAtPrice, f5(price))
            place("$radio price", true)
            // loss is the signed step toward the losing side: for a buy limit at 1.10000, an SL of
            // 1.11000 is rejected and 1.09000 accepted, and a TP of 1.09000 is rejected and
            // 1.11000 accepted.
            val loss = if (buy) -0.01 else 0.01
            t.type(R.id.etSl, f5(price - loss))
            place("$radio SL on the profit side", false)
            t.type(R.id.etSl, f5(price + loss))
            place("$radio SL", true)
            t.type(R.id.etTp, f5(price + loss))
            place("$radio TP on the loss side", false)
            t.type(R.id.etTp, f5(price - loss))
            place("$radio TP", true)
        }
    }

    @Test
    fun hedgeCalculationTypesChargeTheMarginOfANewNetPositionDifferently() {
        TradeUi.clean("1001")
        TradeUi.open("1001", 2, 1, 0.30)
        TradeUi.open("1001", 2, 2, 0.20)
        TradeUi.main()
        // The policy is swapped only after the sell net position on symbol 2 exists and the policy
        // has loaded, so neither overwrites the test's values.
        assertTrue(idleUntil { AppManager.instance.getNtSellPositions().containsKey(2) && GenericPolicyRepository.isPolicyInitialized() })
        val saved = GenericPolicyRepository.mGenericPolicy
        try {
            // Each pass resets the opposite side's margin to 200 and the used margin to 1000, so
            // passes do not add up. Read off the base of 1000: type 1 gives 1000 + 300 - 400 =
            // 900, type 2 gives 1000 + 100 = 1100, type 3 gives 1000 + 300 = 1300.
            val margins = (1..3).map { type ->
                GenericPolicyRepository.mGenericPolicy =
                    Gson().fromJson("{\"hedgeCalculationTypeId\": $type}", GenericPolicy::class.java)
                AppManager.instance.getNtSellPositions()[2]!!.setNetRequiredMargin(200.0)   // the opposite side
                FSRepository.mFs.usedMargin = 1000.0
                NetDeal().apply { setType(PosType.BUY, false); symbolId = 2 }.setNetRequiredMargin(300.0)
                FSRepository.mFs.margin
            }
            // fully hedged: only 300 - 2 * 200; unhedged part: 300 - 200; partial: all 300
            assertEquals(listOf(900.0, 1100.0, 1300.0), margins)
        } finally {
            GenericPolicyRepository.mGenericPolicy = saved
        }
    }

    @Test
    fun aNetDealReadsTheSameAfterAParcel() {
        TradeUi.main()
        val deal = NetDeal(mSymbolName = "EURUSD").apply {
            symbolId = 2; setType(PosType.SELL, false)
            setAmount(java.math.BigDecimal("0.5"), false); setAverageOpenPrice(java.math.BigDecimal("1.1"), false)
        }
        val parcel = android.os.Parcel.obtain()
        deal.writeToParcel(parcel, 0)
        // The parcel is rewound to its start, or createFromParcel would read from the end of the
        // written data.
        parcel.setDataPosition(0)
        // The two deals are compared through their netDealDetail text.
        assertEquals(deal.netDealDetail(), NetDeal.createFromParcel(parcel).netDealDetail())
    }
}
