package com.lanredor.starbull.trading

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.State
import backend.Trading
import com.google.gson.JsonObject
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.model.Trade
import com.lanredor.starbull.data.repository.CurrencyPolicyRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.data.repository.TradesRepository
import com.lanredor.starbull.view.DoTradeActivity
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.fragment.DealsFragment
import com.lanredor.starbull.view.fragment.QuotesFragment
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Steps through the trading screens as a user does, and arranges the back end's book for a test. */
object TradeUi {
    /** Launcher -> login -> main screen with quotes and currency policies loaded. */
    fun main(user: String = "demo", password: String = "demo123"): MainActivity {
        AppDriver.startBackEnd()
        val main = AppDriver.login(user, password) as MainActivity
        advance(100)
        assertTrue(AppDriver.idleUntil(15000) {
            CurrencyPolicyRepository.getCurrencyPolicyById(2) != null &&
                (SymbolsRepository.getSymbolById(2)?.askWithSpread ?: 0.0) > 0.0
        })
        return main
    }

    /** Empties an account's book on the back end (before the test logs in). */
    fun clean(acc: String) {
        AppDriver.startBackEnd()
        synchronized(State) { Trading.positionsOf(acc).clear(); Trading.ordersOf(acc).clear() }
    }

    /** Opens a position on the back end at its current quote; returns its ticket. */
    fun open(acc: String, symbolId: Int, posType: Int, amount: Double): Long =
        synchronized(State) { Trading.openPosition(State.accounts[acc]!!, symbolId, posType, amount, "").first }

    private var nextOrder = 90000L

    /** Puts a pending order of [type] (1-4) into an account's book on the back end; returns its id. */
    fun order(acc: String, symbolId: Int, type: Int, price: Double, amount: Double): Long = synchronized(State) {
        val id = ++nextOrder
        Trading.ordersOf(acc).add(JsonObject().apply {
            addProperty("orderId", id); addProperty("orderType", type); addProperty("orderAmount", amount)
            addProperty("orderPrice", price); addProperty("orderSLPrice", 0.0); addProperty("orderTPPrice", 0.0)
            addProperty("orderComment", ""); addProperty("orderDate", backend.Feed.now()); addProperty("expiryDate", "")
            addProperty("posCurrencyId", symbolId); addProperty("posTicketID", 0)
        })
        id
    }

    fun position(ticket: Long): Trade? = TradesRepository.getPositionById(ticket)
    fun awaitPosition(cond: (Trade) -> Boolean): Trade {
        var found: Trade? = null
        assertTrue("position", AppDriver.idleUntil(10000) { found = TradesRepository.mPositions.firstOrNull(cond); found != null })
        return found!!
    }

    inline fun <reified T : Fragment> fragment(main: MainActivity): T? =
        main.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    /** Taps the symbol's quote row, then "Trade" in its popup; returns the trade ticket it opens. */
    fun ticketFromQuotes(main: MainActivity, symbolId: Int): DoTradeActivity {
        fragment<QuotesFragment>(main)!!.onCellClickListener(SymbolsRepository.getSymbolById(symbolId)!!, 0)
        AppDriver.idleFor(100)
        click(R.id.ll_trade)
        return AppDriver.start(shadowOf(main).nextStartedActivity) as DoTradeActivity
    }

    /** Shows a bottom-navigation tab. */
    fun tab(main: MainActivity, itemId: Int) {
        main.binding.bottomNav.selectedItemId = itemId
        AppDriver.idleFor(200)
    }

    /** The Deals list's rows, laid out. */
    fun dealsRows(main: MainActivity): List<View> {
        tab(main, R.id.item_deals)
        return rows(fragment<DealsFragment>(main)!!.requireView().findViewById(R.id.rv_deals)!!)
    }

    /** The Deals row of a position ticket or order id. */
    fun dealsRow(main: MainActivity, id: Long): View? =
        dealsRows(main).firstOrNull { it.findViewById<TextView>(R.id.tv_ticket)?.text?.toString() == id.toString() }

    /** Taps a Deals row, then [menuId] in its popup; returns the trade ticket it opens. */
    fun ticketFromDeals(main: MainActivity, id: Long, menuId: Int): DoTradeActivity {
        dealsRow(main, id)!!.performClick()
        AppDriver.idleFor(100)
        click(menuId)
        return AppDriver.start(shadowOf(main).nextStartedActivity) as DoTradeActivity
    }

    fun <T : View> Activity.v(id: Int): T = findViewById(id)!!
    fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)
    fun Activity.text(id: Int) = v<TextView>(id).text.toString()

    /** Clicks a view of the newest showing dialog that has it. */
    fun click(id: Int) {
        ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }.findViewById<View>(id)!!.performClick()
        AppDriver.idleFor(100)
    }

    /** Answers the alert on top with its positive button. */
    fun yes() {
        when (val d: Dialog = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            is android.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        AppDriver.idleFor(100)
    }

    /** Adapter rows of a recycler view, as laid-out item views. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** Every text shown in every window (activities, dialogs, popups, snackbars). */
    fun shownTexts(): List<String> {
        val g = WindowManagerGlobal.getInstance()
        return g.viewRootNames.mapNotNull { g.getRootView(it) }.flatMap { texts(it) }
    }

    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Measures and lays out [v] again (1080 wide), as a frame would. */
    fun relayout(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(v.height.coerceAtLeast(150), View.MeasureSpec.EXACTLY))
        v.layout(v.left, v.top, v.left + 1080, v.top + v.measuredHeight)
    }

    /** A view's background colour: a plain colour drawable's, else its background tint's. */
    fun colorOf(v: View): Int? = (v.background as? android.graphics.drawable.ColorDrawable)?.color
        ?: v.backgroundTintList?.defaultColor

    /** Lets the main looper's clock run on, so delayed work (snackbar timeouts, animations) completes. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A finger tap (or a press held for [holdMillis]) at x, y of [v]. */
    fun tap(v: View, x: Float, y: Float, holdMillis: Long = 0) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        if (holdMillis > 0) advance(holdMillis)
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        AppDriver.idleFor(100)
    }
}
