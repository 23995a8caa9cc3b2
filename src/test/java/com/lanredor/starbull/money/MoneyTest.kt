/*
 * Robolectric tests cover moving money from the main screen after a real login against the test
 * back end: transfers of balance, credit and part of a position, cash requests, credit loans,
 * deposits sent from the server, and the reflection messages that adjust balance and credit. The
 * helpers open drawer screens, fill fields and tap submit, read the messages of dialogs that are
 * showing, and follow the add or edit screens an activity starts. Results are checked twice, in
 * the back end's State and Requests data and in the app's summary or list rows, with waits because
 * updates arrive through the looper. Two tests bind the request adapters directly without any
 * login.
 */
package com.lanredor.starbull.money

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backend.Money
import backend.Requests
import backend.State
import backend.Trading
import backend.dbl
import com.google.android.material.tabs.TabLayout
import com.jaredrummler.materialspinner.MaterialSpinner
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.RequestType
import com.lanredor.starbull.data.model.CashRequest
import com.lanredor.starbull.data.model.CreditLoan
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.interfaces.RequestItemClickListener
import com.lanredor.starbull.view.AddCashRequestActivity
import com.lanredor.starbull.view.AddLoanActivity
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.adapter.CashRequestAdapter
import com.lanredor.starbull.view.adapter.CreditLoanAdapter
import com.lanredor.starbull.view.fragment.CashRequestFragment
import com.lanredor.starbull.view.fragment.CreditLoanFragment
import com.lanredor.starbull.view.fragment.TransferMoneyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun str(id: Int) = app.getString(id)
    private fun account(id: String) = State.accounts[id]!!

    /**
     * Waits up to 15 s until the app's account data shows account 1001, the account this login
     * uses.
     */
    private fun login(): MainActivity {
        AppDriver.startBackEnd()
        val main = AppDriver.login() as MainActivity
        assertTrue(AppDriver.idleUntil(15000) { FSRepository.mFs.accountId == 1001L })
        return main
    }

    /** Opens a drawer entry and returns the view of the fragment it shows. */
    private inline fun <reified F : Fragment> open(main: MainActivity, navId: Long): F {
        main.binding.slider.setSelection(navId, true)
        AppDriver.idleFor(500)
        return main.supportFragmentManager.fragments.filterIsInstance<F>().first()
    }

    private fun shown(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }
    /**
     * Takes the standard message view of each dialog showing; dialogs without one are skipped.
     */
    private fun messages() = shown().mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }
    /**
     * Waits up to 10 s for any showing message that contains part.
     */
    private fun waitMessage(part: String) = AppDriver.idleUntil(10000) { messages().any { it.contains(part) } }
    /**
     * Dismisses every dialog showing and lets the looper run briefly, so the next wait sees only
     * new dialogs.
     */
    private fun closeDialogs() { shown().forEach { it.dismiss() }; AppDriver.idleFor(50) }

    private fun type(v: View, id: Int, text: String) = v.findViewById<EditText>(id)!!.setText(text)
    private fun balance(main: MainActivity) = main.binding.summaryInclude.tvBalance.text.toString()
    private fun money(value: Double) = AppManager.instance.formatSummaryMoney(value)

    private fun transfer(v: View, receiver: String, amount: String, password: String) {
        type(v, R.id.et_receiver, receiver); type(v, R.id.et_amount, amount); type(v, R.id.et_password, password)
        v.findViewById<View>(R.id.bSubmit)!!.performClick()
    }

    /**
     * Only rows laid out as children count, not every adapter item.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
    /**
     * Returns the first row whose details contain part, or null when none does.
     */
    private fun row(rv: RecyclerView, part: String) =
        rows(rv).firstOrNull { it.findViewById<TextView>(R.id.tv_details)?.text?.contains(part) == true }

    /** Follows the activity [from] started (an add or edit screen). */
    private fun next(from: Activity): Activity {
        var intent: Intent? = null
        assertTrue(AppDriver.idleUntil(5000) { intent = shadowOf(from).nextStartedActivity; intent != null })
        return AppDriver.start(intent!!)
    }

    /**
     * With no comment the comment field is left as it is.
     */
    private fun submit(screen: Activity, amount: String, comment: String? = null) {
        type(screen.window.decorView, R.id.et_amount, amount)
        comment?.let { type(screen.window.decorView, R.id.et_comment, it) }
        screen.findViewById<View>(R.id.bSubmit)!!.performClick()
    }

    @Test
    fun transferMoneyMovesBalanceToAnotherAccount() {
        val main = login()
        val sender = account("1001").dbl("balance")
        val receiver = account("1002").dbl("balance")
        val fragment = open<TransferMoneyFragment>(main, Constants.NAV_ID_TRANSFER)
        // 125 moves from 1001 to 1002 with the transfer password; the success message names the
        // receiver.
        transfer(fragment.requireView(), "1002", "125", "2468")
        assertTrue(waitMessage("1002"))
        // The tolerance absorbs rounding of doubles in the back end's balances.
        assertEquals(sender - 125, account("1001").dbl("balance"), 1e-6)
        assertEquals(receiver + 125, account("1002").dbl("balance"), 1e-6)
        // Expected text uses the app's own summary format, so it matches however the amount is
        // grouped.
        assertTrue(AppDriver.idleUntil(10000) { balance(main) == money(sender - 125) })
        closeDialogs()

        val credit = account("1001").dbl("credit")
        // Choosing credit makes the same form move credit instead of balance.
        fragment.requireView().findViewById<RadioButton>(R.id.rCredit)!!.isChecked = true
        transfer(fragment.requireView(), "1002", "50", "2468")
        assertTrue(waitMessage("of credit to account 1002"))
        assertEquals(credit - 50, account("1001").dbl("credit"), 1e-6)
        assertTrue(AppDriver.idleUntil(10000) { main.binding.summaryInclude.tvCredit.text.toString() == money(credit - 50) })
    }

    @Test
    fun transferOnACreditOnlyServerMovesCredit() {
        val main = login()
        // The server object is shared, so the finally block restores the flag for later tests.
        ServersRepository.currentServer.creditTransferOnly = true
        try {
            val credit = account("1001").dbl("credit")
            val v = open<TransferMoneyFragment>(main, Constants.NAV_ID_TRANSFER).requireView()
            // A credit-only server hides the choice of money type.
            assertEquals(View.GONE, v.findViewById<View>(R.id.rg_money_type)!!.visibility)
            transfer(v, "1002", "50", "2468")
            assertTrue(waitMessage("of credit to account 1002"))
            assertEquals(credit - 50, account("1001").dbl("credit"), 1e-6)
        } finally {
            ServersRepository.currentServer.creditTransferOnly = false
        }
    }

    @Test
    fun transferRefusesBadAmountWrongPasswordAndOwnAccount() {
        val main = login()
        val sender = account("1001").dbl("balance")
        val v = open<TransferMoneyFragment>(main, Constants.NAV_ID_TRANSFER).requireView()
        // Each row holds receiver, amount, password and the expected message; a List destructures
        // into its first four elements.
        for ((receiver, amount, password, text) in listOf(
            listOf("1002", ".", "2468", str(R.string.do_trade_amount)),
            listOf("1002", "", "2468", str(R.string.do_trade_amount)),
            listOf("1002", "10", "9999", str(R.string.second_password_invalid)),
            listOf("1001", "10", "2468", str(R.string.transfer_sender_error)),
            listOf("1002", "99999999", "2468", "Amount not valid"))) {
            transfer(v, receiver, amount, password)
            assertTrue("$amount/$password -> $text", waitMessage(text))
            closeDialogs()
        }
        // None of the refused transfers changed the sender's balance.
        assertEquals(sender, account("1001").dbl("balance"), 1e-6)
    }

    @Test
    fun transferPositionMovesPartOfAPosition() {
        AppDriver.startBackEnd()
        // The position is opened before the login so the app loads it with the account.
        Trading.openPosition(account("1001"), 3, 1, 0.5, "to move")
        val main = login()
        // Sums the open amount of every position of 1001 in currency 3.
        val open1001 = { Trading.positionsOf("1001").filter { it.dbl("posCurrencyId") == 3.0 }.sumOf { Trading.openAmount(it) } }
        val before = open1001()
        val fragment = open<TransferMoneyFragment>(main, Constants.NAV_ID_TRANSFER)
        val v = fragment.requireView()
        // Tab 1 switches the form to moving a position.
        v.findViewById<TabLayout>(R.id.tab_transfer_option)!!.getTabAt(1)!!.select()
        // The spinner is filled later, so the test waits for the entry before choosing its index.
        assertTrue(AppDriver.idleUntil(10000) { fragment.mNetDealStrings.any { it.startsWith("GBPUSD") } })
        v.findViewById<MaterialSpinner>(R.id.sp_position)!!.selectedIndex = fragment.mNetDealStrings.indexOfFirst { it.startsWith("GBPUSD") }
        transfer(v, "1002", "0.2", "2468")
        assertTrue(waitMessage("GBPUSD"))
        // For example, 0.5 open before leaves 0.3 after moving 0.2.
        assertEquals(before - 0.2, open1001(), 1e-9)
        assertTrue(Trading.positionsOf("1002").any { it.dbl("posCurrencyId") == 3.0 && it.dbl("posAmount") == 0.2 })
    }

    @Test
    fun cashRequestsAreAddedEditedAndDeleted() {
        val main = login()
        val fragment = open<CashRequestFragment>(main, Constants.NAV_ID_CASH)
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.rv_requests)!!
        // The toolbar's add item starts the add screen, followed by next.
        shadowOf(main).clickMenuItem(R.id.add_item)
        val add = next(main)
        assertTrue(add is AddCashRequestActivity)
        submit(add, "150", "rent money")
        assertTrue(AppDriver.idleUntil(10000) { add.isFinishing })
        assertTrue(AppDriver.idleUntil(10000) { row(rv, "rent money") != null })
        // The details start with the amount, here 150.
        assertTrue(row(rv, "rent money")!!.findViewById<TextView>(R.id.tv_details)!!.text.startsWith("150"))

        // Tapping the row opens a dialog whose update entry starts the edit screen.
        row(rv, "rent money")!!.performClick()
        AppDriver.idleFor(100)
        shown().last().findViewById<View>(R.id.ll_update)!!.performClick()
        val edit = next(main)
        // The amount comes back from a double, so 150 shows as 150.0.
        assertEquals("150.0", edit.findViewById<EditText>(R.id.et_amount)!!.text.toString())
        submit(edit, "175")
        assertTrue(AppDriver.idleUntil(10000) { row(rv, "rent money")?.findViewById<TextView>(R.id.tv_details)?.text?.startsWith("175") == true })

        // Deleting works on the checked rows; the confirm dialog's message contains "#".
        row(rv, "rent money")!!.findViewById<CheckBox>(R.id.cb_request)!!.isChecked = true
        fragment.requireView().findViewById<View>(R.id.tv_delete)!!.performClick()
        assertTrue(waitMessage("#"))
        shown().last().let { (it as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick() }
        assertTrue(AppDriver.idleUntil(10000) { row(rv, "rent money") == null })
        // The request is gone from the back end's records too, not only from the list.
        assertTrue(Requests.cash["1001"].orEmpty().none { it.get("comment").asString == "rent money" })
    }

    @Test
    fun cashRequestRefusesEmptyDotAndMoreThanTheBalance() {
        val main = login()
        open<CashRequestFragment>(main, Constants.NAV_ID_CASH)
        shadowOf(main).clickMenuItem(R.id.add_item)
        val add = next(main)
        // chunked(2) pairs each amount with the message it must raise.
        for ((amount, text) in listOf(".", str(R.string.do_trade_amount), "", str(R.string.do_trade_amount),
            "99999999", "Not enough balance").chunked(2)) {
            submit(add, amount)
            assertTrue("$amount -> $text", waitMessage(text))
            closeDialogs()
        }
        // The add screen stays open after every refusal.
        assertFalse(add.isFinishing)
    }

    @Test
    fun creditLoansAreAddedWithinTheMaximumEditedAndDeleted() {
        AppDriver.startBackEnd()
        // The position opened here is the ground for the loan maximum.
        Trading.openPosition(account("1001"), 2, 1, 0.5, "loan cover")
        val main = login()
        val fragment = open<CreditLoanFragment>(main, Constants.NAV_ID_LOAN)
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.rv_requests)!!
        shadowOf(main).clickMenuItem(R.id.add_item)
        val add = next(main)
        assertTrue(add is AddLoanActivity)
        val tip = add.findViewById<TextView>(R.id.tv_max_amount)!!
        // Takes the first number with two decimals from the tip and drops the grouping commas, so
        // 1,234.56 becomes 1234.56; no match gives 0.0.
        val shownMax = { Regex("[0-9,]+\\.[0-9]{2}").find(tip.text)?.value?.replace(",", "")?.toDouble() ?: 0.0 }
        assertTrue(AppDriver.idleUntil(10000) { shownMax() > 100 })
        val max = shownMax()
        // the app's maximum and the server's agree (prices move a little in between)
        assertEquals(Requests.loanLimit(account("1001")), max, max * 0.05)

        submit(add, ".")
        assertTrue(waitMessage(str(R.string.do_trade_amount)))
        closeDialogs()
        // Three times the maximum must be refused as an invalid credit amount.
        submit(add, String.format("%.2f", max * 3), "too much")
        assertTrue(waitMessage(str(R.string.credit_amount_invalid)))
        closeDialogs()
        submit(add, "100", "loan for gold")
        assertTrue(AppDriver.idleUntil(10000) { add.isFinishing })
        assertTrue(AppDriver.idleUntil(10000) { row(rv, "loan for gold") != null })

        row(rv, "loan for gold")!!.performClick()
        AppDriver.idleFor(100)
        shown().last().findViewById<View>(R.id.ll_update)!!.performClick()
        val edit = next(main)
        submit(edit, "80")
        // Loan details show the amount with two decimals, so the edited 80 reads 80.00.
        assertTrue(AppDriver.idleUntil(10000) { row(rv, "loan for gold")?.findViewById<TextView>(R.id.tv_details)?.text?.startsWith("80.00") == true })

        row(rv, "loan for gold")!!.performClick()
        AppDriver.idleFor(100)
        // Here deletion goes through the row's dialog, not a check box.
        shown().last().findViewById<View>(R.id.ll_delete)!!.performClick()
        assertTrue(waitMessage("#"))
        shown().last().let { (it as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick() }
        assertTrue(AppDriver.idleUntil(10000) { row(rv, "loan for gold") == null })
    }

    @Test
    fun creditLoanEmptyRowShowsItsText() {
        val parent = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        // A list holding only an empty-type loan makes the adapter bind its empty row.
        val adapter = CreditLoanAdapter(arrayListOf(CreditLoan(itemType = RequestType.TYPE_EMPTY)),
            object : RequestItemClickListener { override fun onCellClickListener(position: Int) {} }, parent)
        val holder = adapter.createViewHolder(parent, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        assertEquals(str(R.string.no_requests), holder.itemView.findViewById<TextView>(R.id.tv_empty)!!.text.toString())
    }

    @Test
    fun aRowRecycledForAnotherRequestKeepsTheFirstOnesCheck() {
        val parent = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        val none = object : RequestItemClickListener { override fun onCellClickListener(position: Int) {} }
        val cash = arrayListOf(CashRequest(isChecked = true), CashRequest())
        val loans = arrayListOf(CreditLoan(isChecked = true), CreditLoan())
        // Each adapter binds one holder first to the checked item 0 and then to item 1.
        for (adapter in listOf(CashRequestAdapter(cash, none, parent), CreditLoanAdapter(loans, none, parent))) {
            val holder = adapter.createViewHolder(parent, adapter.getItemViewType(0))
            adapter.bindViewHolder(holder, 0)
            adapter.bindViewHolder(holder, 1)
        }
        // Rebinding the holder for item 1 left item 0 still checked.
        assertEquals(listOf(true, true), listOf(cash[0].isChecked, loans[0].isChecked))
    }

    @Test
    fun depositFromTheServerChangesTheSummary() {
        val main = login()
        // The deposit is made on the server; the app must learn of it through its message and
        // update the summary.
        AppDriver.awaitRedis()
        val before = FSRepository.mFs.balance
        Money.deposit("1001", 321.0, 1)
        val shown = AppDriver.idleUntil(10000) { balance(main) == money(before + 321) }
        // The failure message shows the summary text, the expected text and the app's balance.
        assertTrue("${balance(main)} / ${money(before + 321)} / ${FSRepository.mFs.balance}", shown)
    }

    /** Tokens 11 (new), 12 (updated from a previous amount) and 13 (reversed) per transaction type. */
    @Test
    fun reflectionAppliesEachTransactionType() {
        login()
        // Sends a reflection message for account 1001 with the amounts as strings.
        fun send(token: String, type: Int, amount: Double, previous: Double = 0.0) = JedisClient.processReflection(
            """{"FUNCTION_TOKEN":"$token","AFFECTED_ID":"1001","data":{"trxAmount":"$amount","trxPrevousAmount":"$previous","":"$type"}}""")
        // Each triple gives a type and the sign of its effect on balance and credit: 1 and 5 add
        // to balance, 2 subtracts, 3 adds credit, 4 subtracts it.
        for ((type, balance, credit) in listOf(Triple(1, 1.0, 0.0), Triple(2, -1.0, 0.0), Triple(5, 1.0, 0.0),
            Triple(3, 0.0, 1.0), Triple(4, 0.0, -1.0))) {
            val fs = FSRepository.mFs
            val b = fs.balance; val c = fs.credit
            // For type 2 with a balance of 1000: token 11 with 100 gives 900, token 12 from 100 to
            // 130 gives 870, token 13 with 130 brings back 1000.
            send("11", type, 100.0)
            assertEquals("11/$type", b + 100 * balance, fs.balance, 1e-9); assertEquals(c + 100 * credit, fs.credit, 1e-9)
            send("12", type, 130.0, 100.0)
            assertEquals("12/$type", b + 130 * balance, fs.balance, 1e-9); assertEquals(c + 130 * credit, fs.credit, 1e-9)
            send("13", type, 130.0)
            assertEquals("13/$type", b, fs.balance, 1e-9); assertEquals(c, fs.credit, 1e-9)
        }
        val b = FSRepository.mFs.balance
        // A message for account 1002 must not change the logged in account's balance.
        JedisClient.processReflection("""{"FUNCTION_TOKEN":"11","AFFECTED_ID":"1002","data":{"trxAmount":"50","":"1"}}""")
        assertEquals("another account's deposit", b, FSRepository.mFs.balance, 1e-9)
    }
}
