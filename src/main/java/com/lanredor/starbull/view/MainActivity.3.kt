package com.lanredor.starbull.view

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.RedisReflection
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.repository.MailRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.utils.InAppUpdate
import com.lanredor.starbull.utils.NetworkMonitorUtil
import com.lanredor.starbull.utils.NotificationService
import com.lanredor.starbull.view.fragment.DealsFragment
import com.lanredor.starbull.view.fragment.HistoryFragment
import com.lanredor.starbull.view.fragment.QuotesFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import java.util.Observer
import java.util.Timer
import java.util.TimerTask

/**
 * Hosts the quotes, deals and history screens and receives Redis messages through update(); the
 * other notification observers are registered only between onResume and onPause.
 */
class MainActivity : BaseActivity(), View.OnClickListener, java.util.Observer  {

    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    private var mMenuOptions: Menu? = null
    private lateinit var cartItem: MenuItem
    private lateinit var sortTimeItem: MenuItem
    private lateinit var sortNameItem: MenuItem
    private lateinit var inAppUpdate: InAppUpdate
    private lateinit var writeMailItem: MenuItem
    private lateinit var addMenuItem: MenuItem
    private lateinit var menuAdd: MenuItem
    private lateinit var menuEdit: MenuItem
    private lateinit var menuFavor: MenuItem
    private lateinit var filterItem: MenuItem
    internal var disconTimer: Timer = Timer()
    private var isInBackground = false

    private val mQuotesFragment = QuotesFragment.newInstance()
    private val mTradeFragment = DealsFragment.newInstance()
    private val mHistoryFragment = HistoryFragment.newInstance()
    private var selectedPosition: Long = 1
    private val networkMonitor = NetworkMonitorUtil(this)

    /**
     * runOnUiThread runs these updates on the main thread, so the notifications may be posted from
     * any thread.
     */
    private val getFSObserver = Observer { _, _ ->
        runOnUiThread { fillAccountSummary() }
    }
    private val getAccountsObserver = Observer { _, _ ->
        runOnUiThread { drawerManager.updatePeriodicBadgeCount() }
    }
    private val updateMailObserver = Observer { _, _ ->
        runOnUiThread { drawerManager.updateMailBadge(MailRepository.unReadMails) }
    }


    override fun onResume() {
        super.onResume()
        networkMonitor.register()
        inAppUpdate.onResume()
        isInBackground = false
        ATraderApp.mainActivity = this
        // These observers are added here and removed in onPause, so updates reach only the visible
        // activity.
        NotificationService.getInstance().addObserver(
            "com.lanredor.starbull.GetFS",
            getFSObserver,
        )
        NotificationService.getInstance().addObserver(
            "com.lanredor.starbull.GetAccountNotifications",
            getAccountsObserver,
        )

        NotificationService.getInstance().addObserver(
            "com.lanredor.starbull.GetAllMails",
            updateMailObserver,
        )
        hideKeyboard()
        fillAccountSummary()
        showHideSummaryBottom()
        drawerManager.updateMailBadge(MailRepository.unReadMails)
        JedisClient.addObserver(this)
        // Cancels a disconnect scheduled by onPause, so returning within five seconds keeps the
        // Redis connection; a cancelled Timer cannot be reused, which is why
        // scheduleDisconnectTask creates a new one.
        disconTimer.cancel()

        // isLogout defaults to true, so a missing preference is treated as logged out and starts
        // the login flow.
        if (ATraderApp.prefs.pull<Boolean>("isLogout", true) || AppManager.getInstance().loggedInUserId.isEmpty()) {
            performLogin()
        }

        showTermsDialog()
        showForceChangePwAlert()
    }

    override fun onPause() {
        super.onPause()
        // Only counts as background when another package's activity is on top; moving to another
        // screen of this app does not schedule a disconnect.
        if (isApplicationSentToBackground(this)) {
            scheduleDisconnectTask()
            isInBackground = true
        }

        NotificationService.getInstance().removeObserver(
            "com.lanredor.starbull.GetFS",
            getFSObserver,
        )

        NotificationService.getInstance().removeObserver(
            "com.lanredor.starbull.GetAccountNotifications",
            getAccountsObserver,
        )
        NotificationService.getInstance().removeObserver(
            "com.lanredor.starbull.GetAllMails",
            updateMailObserver,
        )
    }

    private fun isApplicationSentToBackground(context: Context): Boolean {
        val am =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = am.getRunningTasks(1)
        if (!tasks.isEmpty()) {
            val topActivity = tasks[0].topActivity
            if (topActivity!!.packageName != context.packageName) {
                return true
            }
        }
        return false
    }

    private fun scheduleDisconnectTask() {
        // Handler() binds to the looper of the calling thread, here the main thread from onPause,
        // so disconnect runs there rather than on the Timer thread.
        val handler = Handler()
        disconTimer = Timer()
        val doAsynchronousTask: TimerTask = object : TimerTask() {
            override fun run() {
                handler.post {
                    JedisClient.disconnect()
                }
            }
        }

        // 5000 ms is the grace period before the Redis connection is dropped.
        disconTimer.schedule(doAsynchronousTask, 5000) // runs once after 5 seconds
    }

    private fun performLogin() {
        val username =
            ATraderApp.prefs.pull("username", "")
        val password =
            ATraderApp.prefs.pull("password", "")

        // Silent login needs a stored username and password, biometrics off and autoLogin on; in
        // every other case the login screen replaces this activity.
        if (username.isNotEmpty() && password.isNotEmpty() && !(ATraderApp.prefs.pull("isBiometricEnabled", false)) && ATraderApp.prefs.pull("autoLogin", false)) {
            UserRepository.login(username, password, object : RequestCallBack {
                override fun onSuccess(message: String) {
                    mQuotesFragment.refreshSymbols()
                    // JedisClient.run is called only after login succeeds, and the logout flags
                    // are cleared after that, so a failed login leaves isLogout set.
                    JedisClient.run()
                    RedisReflection.setLoggedOut(false)
                    ATraderApp.prefs.push("isLogout", false)
                    // The dialogs are requested again here because the calls in onResume ran
                    // before this login finished.
                    showTermsDialog()
                    showForceChangePwAlert()
                }

                override fun onFailure(th: Throwable) {
                    AppManager.getInstance().showError(th, null)
                    openActivityWithFinish(LoginActivity::class.java, true)
                }
            })

        } else {
            openActivityWithFinish(LoginActivity::class.java, true)
        }
    }

    private fun showTermsDialog () {
        // In night mode a missing isTermsAccepted counts as not accepted. Nothing is shown when
        // there is no terms state or the link is null or empty.
        if (ATraderApp.prefs.pull<Boolean>("is_night_mode", false)) {
            if (ATraderApp.prefs.pull<Boolean>("isTermsAccepted", false) || SharedImpl.getInstance()!!
                    .termsState == null || SharedImpl.getInstance()!!.termsState!!.termsLink == null || SharedImpl.getInstance()!!.termsState!!.termsLink!!
                    .isEmpty()) {
                return
            }

            val view = layoutInflater.inflate(R.layout.sign_up_alert_night, null)
            run {

                val alertBuilder = AlertDialog.Builder(this, R.style.NightDialog)
                alertBuilder.setView(view)

                val termsCheckBox = view.findViewById<CheckBox>(R.id.terms_accepted_checkbox)
                termsCheckBox.movementMethod = LinkMovementMethod.getInstance()
                val termsCheckBoxText = StringBuilder()
                termsCheckBoxText.append(getString(R.string.i_have_read_and_agree_to))
                termsCheckBoxText.append(" ")
                termsCheckBoxText.append("<a href=" + "\"" + SharedImpl.getInstance()!!.termsState!!.termsLink + "\"" + ">")
                termsCheckBoxText.append(resources.getString(R.string.the_terms_and_conditions))
                termsCheckBoxText.append("</a>")
                termsCheckBox.text = Html.fromHtml(termsCheckBoxText.toString())
                val signupButton = view.findViewById<Button>(R.id.signup_button)
                // The button starts disabled and follows the checkbox, and the stored flag mirrors
                // the checkbox on every change.
                signupButton.isEnabled = false
                signupButton.background = getDrawable(R.drawable.disable_button_night)
                termsCheckBox.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        signupButton.isEnabled = true
                        signupButton.background = getDrawable(R.drawable.button_background_night)
                        ATraderApp.prefs.push("isTermsAccepted", true)
                    } else {
                        signupButton.isEnabled = false
                        signupButton.background = getDrawable(R.drawable.disable_button_night)
                        ATraderApp.prefs.push("isTermsAccepted", false)
                    }
                }
                val loadingDialog = alertBuilder.create()
                signupButton.setOnClickListener {
                    termsCheckBox.isChecked = true
                    loadingDialog.dismiss()
                }

                // Not cancelable, so the button is the only way to close the dialog, and it is
                // enabled only while the box is checked.
                loadingDialog.setCancelable(false)
                loadingDialog.window!!
                    .setBackgroundDrawableResource(R.drawable.bg_round_corner)

                loadingDialog.show()

            }
        }else{
            // Here a missing isTermsAccepted counts as accepted, so this notice appears only after
            // the flag has been stored as false.
            if ((ATraderApp.prefs.pull<Boolean>("isTermsAccepted", true) ||  SharedImpl.getInstance()!!.termsState == null) || SharedImpl.getInstance()!!.termsState!!.termsLink == null || SharedImpl.getInstance()!!
                    .termsState!!.termsLink!!.isEmpty()) {
                return
            }
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setTitle("Terms update notice")
            builder.setMessage("Acme Trading has updated its terms and conditions to further improve user experience. Please review the updated terms and conditions in order to continue using the website.");
            builder.setPositiveButton("Review"){_, which ->
                openActivity(BrowserActivity::class.java, SharedImpl.getInstance()!!.termsState!!.termsLink.toString())
                // Acceptance is recorded as soon as the browser is opened, without waiting for the
                // user to read anything.
                ATraderApp.prefs.push("isTermsAccepted", true)
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.show()

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        inAppUpdate.onDestroy()
    }

    /**
     * All the menus are inflated together and setMenuItemsVisible decides which items show for the
     * current section. The lateinit item fields are assigned only when menu is non-null.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_chart, menu)

        if (ATraderApp.prefs.pull("is_night_mode",false)) {
            menuInflater.inflate(R.menu.menu_history_filter_night, menu)
            menuInflater.inflate(R.menu.menu_quotes_night, menu)
            menuInflater.inflate(R.menu.menu_write_mail_night, menu)
            menuInflater.inflate(R.menu.menu_sort_night, menu)
            menuInflater.inflate(R.menu.menu_add_night, menu)
            menuInflater.inflate(R.menu.menu_cart_night, menu)

        }else{
            menuInflater.inflate(R.menu.menu_history_filter, menu)
            menuInflater.inflate(R.menu.menu_quotes, menu)
            menuInflater.inflate(R.menu.menu_write_mail, menu)
            menuInflater.inflate(R.menu.menu_sort, menu)
            menuInflater.inflate(R.menu.menu_add, menu)
            menuInflater.inflate(R.menu.menu_cart, menu)
        }

        menu?.let {
            mMenu = it

            menuAdd = it.findItem(R.id.add_symbol)
            menuEdit = it.findItem(R.id.edit)
            menuFavor = it.findItem(R.id.favFilter)
            filterItem = it.findItem(R.id.menu_filter)
            mMenuOptions = it


            mQuotesFragment.menu = it

            writeMailItem = it.findItem(R.id.write_mail)
            addMenuItem = it.findItem(R.id.add_item)
            cartItem = it.findItem(R.id.cart_item)
            sortNameItem = it.findItem(R.id.sort_name)
            sortTimeItem = it.findItem(R.id.sort_time)
        }

        setMenuItemsVisible()

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        actionBarDrawerToggle.syncState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle handles the home button first.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        when (item.itemId) {
            R.id.checkAll -> {
                mQuotesFragment.setCheckBoxesVal(true)
            }
            R.id.uncheckAll -> {
                mQuotesFragment.setCheckBoxesVal(false)
            }
            R.id.add_symbol -> {
                openActivity(AddSymbolActivity::class.java, null)
            }
            R.id.menu_filter -> {
                mHistoryFragment.clickFilter()
            }
            R.id.add_item -> {
                // Only sections 7, 15 and 14 have an add screen; in any other section this item
                // does nothing.
                if (selectedPosition == 7L) {
                    openActivity(AddAlertActivity::class.java, null)
                } else if (selectedPosition == 15L) {
                   openActivity(AddCashRequestActivity::class.java, null)
                } else if (selectedPosition == 14L) {
                    openActivity(AddLoanActivity::class.java, null)
                }
            }
            R.id.sort_name -> {

                ATraderApp.prefs.push("isSortByName", true)
                // The sort choice persists in preferences. Section 3 refreshes deals and every
                // other section refreshes history. The two sort items swap so only the inactive
                // order is offered.
                if (selectedPosition == 3L) {
                    mTradeFragment.refreshDeals()
                } else
                    mHistoryFragment.refreshHistoryList()

                sortTimeItem.isVisible = true
                sortNameItem.isVisible = false
            }
            R.id.sort_time -> {
                ATraderApp.prefs.push("isSortByName", false)
                if (selectedPosition == 3L) {
                    mTradeFragment.refreshDeals()
                } else
                    mHistoryFragment.refreshHistoryList()

                sortTimeItem.isVisible = false
                sortNameItem.isVisible = true
            }
            R.id.favFilter -> {

                // The icon is set for the state after setFavList toggles the list.
                if (mQuotesFragment.isFavList) {
                    if (ATraderApp.prefs.pull("is_night_mode",false)) {
                        menuFavor.setIcon(R.drawable.ic_favor_white)
                    } else {
                        menuFavor.setIcon(R.drawable.ic_favor)
                    }
                } else {
                    val symbolsString =
                        ATraderApp.prefs.pull(AppManager.getInstance().loggedInUserId, "")

                    // The watchlist is stored under the user id as "|"-separated symbols, so "A|B"
                    // gives two entries. Splitting "" yields one empty entry, hence the clear
                    // below.
                    val symbolsList: MutableList<String> = java.util.ArrayList(symbolsString.split("|"))
                    if (symbolsString == "") {
                        symbolsList.clear()
                    }

                    if (symbolsList.isEmpty()) {
                        Toast.makeText(this, "Please Add Symbols To Watchlist.", Toast.LENGTH_SHORT).show()
                        // With an empty watchlist the list is not toggled.
                        return true
                    } else {
                        menuFavor.setIcon(R.drawable.ic_un_favor)
                    }
                }
                mQuotesFragment.setFavList()
            }
            R.id.edit -> {
                mQuotesFragment.setEditing()
                return true
            }
            R.id.cart_item -> {
                showEsoukCart()
                return true
            }
            R.id.write_mail -> {
                val intent = Intent(this, MailComposerActivity::class.java)
                intent.putExtra("MailSubject", "")
                intent.putExtra("MailTo", "")
                startActivity(intent)
            }
            R.id.done ->{
                mQuotesFragment.setEditing()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }


    override fun onClick(v: View) {}

    /**
     * Back closes an open drawer first, then asks before exiting if a bubble exists. Otherwise it
     * asks before exiting from page 0, or returns to the last visited section.
     */
    override fun onBackPressed() {
        when {
            mNavigationDrawer.isDrawerOpen(GravityCompat.START) -> {
                mNavigationDrawer.closeDrawers()
            }
            BubbleManager.getInstance().isBubbleExists -> {
                MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                    .setTitle(resources.getString(R.string.title_app_exit))
                    .setMessage(resources.getString(R.string.message_app_exit))
                    .setPositiveButton("Ok") { dialog, _ ->
                        dialog.dismiss()
                        super.onBackPressed()
                    }
                    .setNegativeButton(resources.getString(R.string.text_no)) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
            else ->
            if (AppManager.getInstance().dashBoard!!.lastVisitedPage == 0) {
                    MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                        .setTitle(getString(R.string.title_app_exit))
                        .setMessage(getString(R.string.message_app_exit))
                        .setPositiveButton("Ok") { dialog, _ ->
                            dialog.dismiss()

                            super.onBackPressed()

                        }
                        .setNegativeButton(R.string.text_no) { dialog, _ -> dialog.dismiss() }
                        .show()
                }
                else {

                // For example, lastVisitedPage 4 selects position 3. The page is then reset to 0,
                // so the next back press offers to exit.
                selectedPosition = if (AppManager.getInstance().dashBoard!!.lastVisitedPage != 0)
                    (AppManager.getInstance().dashBoard!!.lastVisitedPage - 1).toLong()
                else
                    AppManager.getInstance().dashBoard!!.lastVisitedPage.toLong()

                nbItemSelected(selectedPosition)
                topNavigationView.setSelectedItemId(selectedPosition.toInt())
                    AppManager.getInstance().dashBoard!!.lastVisitedPage = 0
                }
        }
    }


    /**
     * Without a visitor_id the user is a full user. Visitors get a snackbar and are refused the
     * trade, history, mail, services, loans and cash request sections.
     */
    private fun isNotVisitor(): Boolean {
        if (ATraderApp.prefs.pull("visitor_id", "") == "") {
            return true
        } else {
            when (selectedPosition) {
                Constants.TRADE_ID -> {
                    UiUtils.showLongSnackbar(
                        this, findViewById(R.id.root),
                        resources.getString(R.string.not_allowed),
                    )
                    return false
                }

                Constants.HISTORY_ID -> {
                    UiUtils.showLongSnackbar(
                        this, findViewById(R.id.root),
                        resources.getString(R.string.not_allowed),
                    )
                    return false
                }

                Constants.MAIL_ID -> {
                    UiUtils.showLongSnackbar(
                        this, findViewById(R.id.root),
                        resources.getString(R.string.not_allowed),
                    )
                    return false
                }
                Constants.SERVICES_ID -> {
                    UiUtils.showLongSnackbar(
                        this, findViewById(R.id.root),
                        resources.getString(R.string.not_allowed),
                    )
                    return false
                }

                Constants.LOANS_ID -> {
                    UiUtils.showLongSnackbar(
                        this, findViewById(R.id.root),
                        resources.getString(R.string.not_allowed),
                    )
                    return false
                }

                Constants.CASH_REQ_ID -> {
                    UiUtils.showLongSnackbar(
                        this, findViewById(R.id.root),
                        resources.getString(R.string.not_allowed),
                    )
                    return false
                }
            }
            return true
        }
    }


    override fun update(observable: java.util.Observable, data: Any?) {
        try {
            // Messages are ignored while the app is in the background. Only payloads whose
            // ERROR_MESSAGE is "Successful Communication" are handled.
            if (!isInBackground) {
                val jsonObject = JSONObject(data.toString())
                val message = jsonObject.optString("ERROR_MESSAGE")
                if (message != "Successful Communication") {
                    return
                }

                // Dispatch matches substrings of the raw payload, so order matters: "Login" is
                // tested first, and anything that matches no name is treated as quote data.
                if (data.toString().contains("Login")) {
                    drawerManager.refreshAccounts()
                    drawerManager.updatePeriodicBadgeCount()
                    mQuotesFragment.sortFirstTime()
                } else if (data.toString().contains("GetFS") || data.toString()
                        .contains("GetLoanLimit")
                ) {
                    fillAccountSummary()
                } else if (data.toString().contains("GetAllMails")) {
                    // Only the summary toggle is posted to the UI thread here; the other branches
                    // run on the calling thread.
                    runOnUiThread {
                        if (selectedPosition == Constants.MAIL_ID) {
                            showHideSummaryBottom()
                        }
                    }
                    // getInt throws when TotalMails is absent. The catch below drops that message,
                    // as it does a payload that is not valid JSON.
                    drawerManager.updateMailBadge(jsonObject.getInt("TotalMails"))
                } else if (data.toString().contains("GetAlertNotifications") || data.toString()
                        .contains("Logout")
                ) {
                    drawerManager.updatePeriodicBadgeCount()
                } else {
                    mQuotesFragment.setSymbolData(JSONObject(data.toString()))
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun onStart() {
        super.onStart()
        networkMonitor.register()
    }

    override fun onStop() {
        super.onStop()
        networkMonitor.unregister()
    }
}
