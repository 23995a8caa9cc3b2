/*
 * Runs the main screen: a toolbar with a navigation drawer, a bottom bar, a collapsible account
 * summary strip and one fragment container whose screen changes as drawer or bottom items are
 * picked. Every switch updates selectedPosition and currentFragment, then setMenuItemsVisible
 * shows the toolbar actions for selectedPosition. Data arrives through NotificationService
 * observers, attached in onResume and removed in onPause, and through JedisClient, observed by
 * this activity, whose notifications reach update as JSON text routed by content to badges,
 * summary or quotes. onResume also logs in again from stored credentials or opens LoginActivity,
 * and onPause schedules a delayed disconnect when another app comes on top.
 */
package com.lanredor.starbull.view

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.ActionMode
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.RedisReflection
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.model.response.BaseResponse
import com.lanredor.starbull.data.repository.CashRequestRepository
import com.lanredor.starbull.data.repository.CreditLoanRepository
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.GenericPolicyRepository
import com.lanredor.starbull.data.repository.MailRepository
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.data.repository.SoukItemRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.AccountSummaryBinding
import com.lanredor.starbull.databinding.ActivityMainBinding
import com.lanredor.starbull.databinding.DialogAcceptTermsBinding
import com.lanredor.starbull.utils.BiometricPromptUtils
import com.lanredor.starbull.utils.ConnectionType
import com.lanredor.starbull.utils.CryptographyManager
import com.lanredor.starbull.utils.InAppUpdate
import com.lanredor.starbull.utils.NetworkMonitorUtil
import com.lanredor.starbull.utils.NotificationService
import com.lanredor.starbull.utils.SoundManager
import com.lanredor.starbull.utils.fivestarsdialog.FiveStarsDialog
import com.lanredor.starbull.view.fragment.AboutFragment
import com.lanredor.starbull.view.fragment.AccountFragment
import com.lanredor.starbull.view.fragment.AlertFragment
import com.lanredor.starbull.view.fragment.CashRequestFragment
import com.lanredor.starbull.view.fragment.ChartViewFragment
import com.lanredor.starbull.view.fragment.CreditLoanFragment
import com.lanredor.starbull.view.fragment.DealsFragment
import com.lanredor.starbull.view.fragment.DepositFragment
import com.lanredor.starbull.view.fragment.ESoukCartFragment
import com.lanredor.starbull.view.fragment.ESoukFragment
import com.lanredor.starbull.view.fragment.EconomicCalFragment
import com.lanredor.starbull.view.fragment.HistoryFragment
import com.lanredor.starbull.view.fragment.MailsFragment
import com.lanredor.starbull.view.fragment.NetDealsFragment
import com.lanredor.starbull.view.fragment.NewsFragment
import com.lanredor.starbull.view.fragment.QuotesFragment
import com.lanredor.starbull.view.fragment.SettingsFragment
import com.lanredor.starbull.view.fragment.TransferMoneyFragment
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.descriptionText
import com.mikepenz.materialdrawer.model.interfaces.iconRes
import com.mikepenz.materialdrawer.model.interfaces.nameText
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Main activity of the app. It is the click listener for the summary icon and the summary strip,
 * both wired in onCreate, and the java.util.Observer that JedisClient notifies through update.
 * Navigation state is kept in selectedPosition and currentFragment, and each screen's fragment is
 * created once with the activity and reused for every visit.
 */
@SuppressLint("NonConstantResourceId")
class MainActivity : BaseActivity(), View.OnClickListener, Observer {
    /**
     * Inflated in onCreate before any view is touched. Every view access in this class goes
     * through it, so no method here may run before onCreate has set it.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * The included summary layout taken from binding.summaryInclude. fillAccountSummary and
     * showHideSummaryBottom write its labels, its values and the visibility of its rows, and
     * fillPhysicalAccountSummary writes its balance label.
     */
    private lateinit var summaryBinding: AccountSummaryBinding
    /**
     * Links the toolbar's home button to the drawer. drawerLockClosed turns its drawer indicator
     * off while the cart is shown, onPostCreate syncs its icon, and onOptionsItemSelected gives it
     * the first look at every toolbar tap.
     */
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle

    // Toolbar Actions
    private lateinit var sortNameItem: MenuItem
    /**
     * sortTimeItem and sortNameItem work as a pair. On the deals and history screens at most one
     * of them is visible, and it is always the sort the user can switch to next, not the one in
     * use.
     */
    private lateinit var sortTimeItem: MenuItem
    /**
     * These toolbar items are looked up in onCreateOptionsMenu. Until that has run they are
     * uninitialized, and setMenuItemsVisible checks menuEdit before it touches any of them.
     */
    private lateinit var addMenuItem: MenuItem
    private lateinit var writeMailItem: MenuItem
    private lateinit var filterItem: MenuItem
    private lateinit var menuFavor: MenuItem
    private lateinit var menuEdit: MenuItem
    private lateinit var menuAdd: MenuItem
    private lateinit var cartItem: MenuItem
    private var mMenuOptions: Menu? = null
    /**
     * True while the terms dialog is on screen. It keeps showTermsDialog from opening a second
     * dialog and keeps showForceChangePwAlert from showing over the terms. Every path that
     * dismisses the terms dialog sets it back to false.
     */
    private var acceptTermsShowed = false
    /**
     * Created only in showBiometricPrompt. encryptAndStorePassword uses it, so that method has to
     * follow a prompt that was started there.
     */
    private lateinit var cryptographyManager: CryptographyManager
    /**
     * Either 0 or 1. The first back press that opens the drawer sets it to 1, and a 3 second timer
     * puts it back to 0. A back press while it is 1 finishes the activity. The reset runs on a
     * Timer thread, not on the main thread.
     */
    private var numberOfBackPresses = 0
    /**
     * Points at binding.toolbarTitle, because onCreate turns off the action bar's own title.
     */
    var toolBarText: TextView? = null
    /**
     * Set in onPause only when another package's activity is on top, and cleared in onResume.
     * While it is true, update ignores every JedisClient message.
     */
    var isInBackground = false

    /**
     * Set in onCreateOptionsMenu. Reading it before the options menu exists throws, because it is
     * a lateinit.
     */
    lateinit var mMenu: Menu
    /**
     * Replaced with a new Timer each time scheduleDisconnectTask runs, and cancelled in onResume.
     * Coming back within 5 seconds therefore stops the pending disconnect. A cancelled Timer
     * cannot schedule again, so a fresh one is needed every time.
     */
    var disconTimer = Timer()
    /**
     * The last network type the monitor reported. A change from Wifi to Cellular or back, or
     * losing the network, logs the user out. Starting at NotAvailable lets the first connection of
     * either type through without a logout.
     */
    private var connectionType: ConnectionType = ConnectionType.NotAvailable

    /**
     * Built in onCreate from the drawer view. It holds the profile header and the drawer badges.
     * The observers and update call it, so they rely on onCreate having run first.
     */
    lateinit var drawerManager: DrawerManager

    /**
     * Recreated on every cart badge refresh. Its number is the current cart item count from
     * SoukItemRepository, and it is attached to the toolbar's cart action.
     */
    lateinit var badge: BadgeDrawable

    /**
     * Loaded once in onCreate. The same Animation object is started on all three expandable
     * summary rows.
     */
    private lateinit var fadeinAnim: Animation

    // Fragments
    private val mQuotesFragment = QuotesFragment.newInstance()
    /**
     * One instance per screen, created together with the activity and reused on every switch, so a
     * fragment keeps its state between visits. mQuotesFragment is the first screen and the
     * fallback of getVisibleFragment.
     */
    private val mTradeFragment = DealsFragment.newInstance()
    private val mHistoryFragment = HistoryFragment.newInstance()
    private val mAccountFragment = AccountFragment.newInstance()
    private val mNewsFragment = NewsFragment.newInstance()
    private val mCashRequestFragment = CashRequestFragment.newInstance()
    private val mCreditLoanFragment = CreditLoanFragment.newInstance()
    private val mMailsFragment = MailsFragment.newInstance()
    private val mSettingsFragment = SettingsFragment.newInstance()
    private val mTransferMoneyFragment = TransferMoneyFragment.newInstance()
    private val mESoukFragment = ESoukFragment.newInstance()
    private val mEsoukCartFragment = ESoukCartFragment.newInstance()
    private val mNetDealsFragment = NetDealsFragment.newInstance()
    private val mAlertFragment = AlertFragment.newInstance()
    private val mEconomicCalFragment = EconomicCalFragment.newInstance()
    private val mAboutFragment = AboutFragment.newInstance()
    private val mDepositFragment = DepositFragment.newInstance()
    val mChartViewFragment = ChartViewFragment.newInstance()
    /**
     * The fragment last put in the container. Each switch passes it to addOrReplaceFragment as the
     * screen being left and then overwrites it. onCreate sets it to mQuotesFragment first.
     */
    private lateinit var currentFragment: Fragment
    /**
     * The drawer identifier of the current screen, from the list above onDrawerItemSelect. It is 0
     * after the bottom Summary item is picked directly, and showEsoukCart sets it to 6.
     * setMenuItemsVisible, onOptionsItemSelected and updateMailObserver all branch on it.
     */
    var selectedPosition: Long = 1

    // In App Update
    private lateinit var inAppUpdate: InAppUpdate

    /**
     * Its result callback is set in onCreate. It is registered in onStart and onResume and
     * unregistered in onStop.
     */
    private val networkMonitor = NetworkMonitorUtil(this)

    /**
     * A refresh of the account summary also refreshes which toolbar menu items are visible.
     * runOnUiThread runs these updates on the main thread, so the notifications may be posted from
     * any thread.
     */
    private val getFSObserver = Observer { _, _ ->
        runOnUiThread {
            fillAccountSummary()
            setMenuItemsVisible()
        }
    }
    /**
     * When the account list changes, rebuilds the drawer's profile header and refreshes its badges
     * on the main thread. It is registered in onResume and removed in onPause, so it only acts
     * while the activity is in the foreground.
     */
    private val getAccountsObserver = Observer { _, _ ->
        runOnUiThread {
            fillSideMenuAccountList()
            drawerManager.updatePeriodicBadgeCount()
        }
    }

    /**
     * Handles mail notifications. Nothing happens while the mail screen is open. Otherwise, when
     * MailRepository reports new mail, a snackbar offers to switch to mail. The drawer mail badge
     * is refreshed in both cases, using MailRepository's unread count.
     */
    private val updateMailObserver = Observer { _, o ->
        if (selectedPosition == Constants.NAV_ID_MAILS) return@Observer
        // The text is built before the switch to the main thread. o.toString() fills the new-mail
        // template, and a null o gives the literal text null.
        val msg = ATraderApp.appContext.getString(R.string.new_mail_notification, o.toString())
        runOnUiThread {
            if (MailRepository.isNewMail) {
                showSnackBarWithAction(msg, Constants.ACTION_SWITCH_MAIL)
            }
            drawerManager.updateMailBadge(MailRepository.getUnReadMails())
        }
    }

    /**
     * Builds the screen. The theme modes are applied before super.onCreate, then come the layout,
     * the toolbar with its drawer toggle, the network callback, the drawer, the bottom bar and the
     * first fragment. Biometric login may be offered on the very first run. The after-login
     * message and the rating check run on every creation, and InAppUpdate is created last, before
     * onResume and the other callbacks use it.
     */
    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        summaryBinding = binding.summaryInclude
        setContentView(binding.root)
        fadeinAnim = AnimationUtils.loadAnimation(this, R.anim.fadein)

        toolBarText = binding.toolbarTitle
        // The toolbar becomes the action bar with its home button enabled, and the drawer toggle
        // uses that button as its menu icon. The built-in title is hidden because the custom
        // toolbarTitle view shows the title instead.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // binding.root is passed where a DrawerLayout is expected, so the root of the layout has
        // to be a DrawerLayout. The two strings are the accessibility labels for the open and
        // close actions.
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            binding.root,
            binding.toolbar,
            R.string.material_drawer_open,
            R.string.material_drawer_close
        )

//**********[ Network connectivity monitor ] **************
        networkMonitor.result = { isAvailable, type ->
            runOnUiThread {
                // The monitor may call back from any thread, so all of this runs through
                // runOnUiThread. A switch between Wifi and Cellular logs out and returns instead
                // of updating connectionType. For example, Wifi is reported first and Cellular
                // next: the second call finds Wifi stored, calls logOut, and connectionType stays
                // Wifi. Types other than these two change nothing.
                if (isAvailable) {
                    when (type) {
                        ConnectionType.Wifi -> {
                            Log.i("NETWORK_MONITOR_STATUS", "Wifi Connection")
                            if (connectionType == ConnectionType.Cellular) {
                                logOut()
                                return@runOnUiThread
                            }
                            connectionType = ConnectionType.Wifi
                        }
                        ConnectionType.Cellular -> {
                            Log.i("NETWORK_MONITOR_STATUS", "Cellular Connection")
                            if (connectionType == ConnectionType.Wifi) {
                                logOut()
                                return@runOnUiThread
                            }
                            connectionType = ConnectionType.Cellular
                        }
                        else -> {}
                    }
                } else if (!isAvailable) {
                    // Losing the network resets connectionType, so the next connection of either
                    // type is accepted, and then logs out.
                    Log.i("NETWORK_MONITOR_STATUS", "No Connection")
                    connectionType = ConnectionType.NotAvailable
                    logOut()
                }
            }
        }

        // savedInstanceState is passed on so the drawer can restore what onSaveInstanceState
        // stored for the slider and its header.
        val slider = binding.slider
        drawerManager = DrawerManager(slider, savedInstanceState, this)
        drawerManager.setDrawer()
        setBottomNav()

        // Quotes is committed directly so currentFragment has a value before the bottom listener
        // ever runs. Selecting item_quotes afterwards goes through that listener, which also
        // highlights drawer position 1 and sets selectedPosition.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, mQuotesFragment)
            .commit()
        currentFragment = mQuotesFragment
        // The summary icon and the summary strip both route to onClick, which tells them apart by
        // view id.
        binding.ivSummaryIcon.setOnClickListener(this)
        binding.llSummary.setOnClickListener(this)
        binding.bottomNav.selectedItemId = R.id.item_quotes

        // biometric alert
        val prefs = ATraderApp.prefs
        // IS_FIRST_RUN defaults to true and is cleared before anything is shown, so the biometric
        // offer appears at most once while the stored flag stays false. It is offered only when
        // the device reports that it can authenticate.
        if (prefs.pull(Constants.IS_FIRST_RUN, true)) {
            prefs.push(Constants.IS_FIRST_RUN, false)
            val biometricManager = BiometricManager.from(applicationContext)
            if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                showBiometricAlert()
            }
        }
        // Both dialogs are tied to activity creation, so they show once per creation, not on every
        // resume.
        showAfterLoginAlert()
        showRatingDialog()
        // Created last. onResume, onActivityResult and onDestroy call into it, and as a lateinit
        // it would throw if any of them ran before this line.
        inAppUpdate = InAppUpdate(this)
    }

    /**
     * Hands every result to InAppUpdate first, then to the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        inAppUpdate.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Rebuilds the drawer header from UserRepository.accounts. Each profile's identifier is its
     * index in that list. The profile whose id matches the logged-in user id becomes active, and
     * the false argument keeps that from firing the profile-change listener. For example, with
     * accounts [A, B] and B logged in, B gets identifier 1 and is shown as active.
     */
    fun fillSideMenuAccountList() {
        val headerView = drawerManager.headerView
        // Cleared first, so repeated calls from the accounts observer do not add duplicate
        // profiles.
        headerView.clear()
        for (i in UserRepository.accounts.indices) {
            val user = UserRepository.accounts[i]
            headerView.addProfile(ProfileDrawerItem().apply {
                nameText =
                    user.firstName + " " + user.lastName + if (user.demo) " (Demo)" else ""
                descriptionText = user.accountString()
                iconRes = R.drawable.ic_logo_small
                identifier = i.toLong()
            }, i)
            if (user.id == AppManager.getInstance().loggedInUserId) {
                headerView.setActiveProfile(i.toLong(), false)
            }
        }
    }

    // Drawer identifiers: 1 quotes, 2 chart, 3 deals, 4 net deals, 5 history, 6 eSouk,
    // 7 alert, 8 account, 9 economic calendar, 10 deposit, 11 news, 12 mails,
    // 13 transfer money, 14 credit loan, 15 cash request, 16 settings, 17 about,
    // 18 share app, 19 logout
    fun onDrawerItemSelect(drawerItem: IDrawerItem<*>) {
        // Quotes, deals, net deals and history are reached by selecting their bottom item, whose
        // listener swaps the fragment. Every other screen is swapped here and the bottom bar is
        // set to item_summary. Each branch sets selectedPosition, and the setMenuItemsVisible call
        // at the end applies the toolbar actions for it.
        if (drawerItem.identifier == Constants.NAV_ID_QUOTES) {
            binding.bottomNav.selectedItemId = R.id.item_quotes
            selectedPosition = Constants.NAV_ID_QUOTES
        } else if (drawerItem.identifier == Constants.NAV_ID_CHART) {
            // The fourth argument of every switch tells whether the screen being left is the
            // chart. It is read from selectedPosition before this branch overwrites it.
            addOrReplaceFragment(
                mChartViewFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            // Selecting item_summary runs the bottom listener, which sets selectedPosition to 0,
            // unlocks the drawer and clears the cart flag. That is why selectedPosition is
            // assigned only after this line; in the other order the listener's 0 would win.
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_CHART
            currentFragment = mChartViewFragment
        } else if (drawerItem.identifier == Constants.NAV_ID_DEALS) {
            binding.bottomNav.selectedItemId = R.id.item_deals
            selectedPosition = Constants.NAV_ID_DEALS
        } else if (drawerItem.identifier == Constants.NAV_ID_NETDEALS) {
            binding.bottomNav.selectedItemId = R.id.item_net_deals
            selectedPosition = Constants.NAV_ID_NETDEALS
        } else if (drawerItem.identifier == Constants.NAV_ID_HISTORY) {
            binding.bottomNav.selectedItemId = R.id.item_history
            selectedPosition = Constants.NAV_ID_HISTORY
        } else if (drawerItem.identifier == Constants.NAV_ID_SOUK) {
            // Opening the catalogue from the drawer also goes through the bottom listener, so any
            // cart view flag is cleared and the drawer is unlocked again.
            addOrReplaceFragment(
                mESoukFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_SOUK
            currentFragment = mESoukFragment
        } else if (drawerItem.identifier == Constants.NAV_ID_ALERT) {
            addOrReplaceFragment(
                mAlertFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mAlertFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_ALERT
        } else if (drawerItem.identifier == Constants.NAV_ID_ACCOUNTS) {
            addOrReplaceFragment(
                mAccountFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mAccountFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_ACCOUNTS
        } else if (drawerItem.identifier == Constants.NAV_ID_CAL) {
            addOrReplaceFragment(
                mEconomicCalFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mEconomicCalFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_CAL
        } else if (drawerItem.identifier == Constants.NAV_ID_NEWS) {
            addOrReplaceFragment(
                mNewsFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mNewsFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_NEWS
        } else if (drawerItem.identifier == Constants.NAV_ID_MAILS) {
            addOrReplaceFragment(
                mMailsFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mMailsFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_MAILS
        } else if (drawerItem.identifier == Constants.NAV_ID_TRANSFER) {
            addOrReplaceFragment(
                mTransferMoneyFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mTransferMoneyFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_TRANSFER
        } else if (drawerItem.identifier == Constants.NAV_ID_CASH) {
            addOrReplaceFragment(
                mCashRequestFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mCashRequestFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_CASH
        } else if (drawerItem.identifier == Constants.NAV_ID_LOAN) {
            addOrReplaceFragment(
                mCreditLoanFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mCreditLoanFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_LOAN
        } else if (drawerItem.identifier == Constants.NAV_ID_SETTING) {
            addOrReplaceFragment(
                mSettingsFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mSettingsFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_SETTING
        } else if (drawerItem.identifier == Constants.NAV_ID_ABOUT) {
            addOrReplaceFragment(
                mAboutFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mAboutFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_ABOUT
        } else if (drawerItem.identifier == Constants.NAV_ID_DEPOSIT) {
            addOrReplaceFragment(
                mDepositFragment,
                currentFragment,
                true,
                selectedPosition == Constants.NAV_ID_CHART,
                R.id.container
            )
            currentFragment = mDepositFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_DEPOSIT
        } else if (drawerItem.identifier ==
            Constants.NAV_ID_SHARE
        ) {
            // Closes the drawer and opens a chooser to share a plain-text message with the store
            // link. The current server name is used both as the subject and in the message.
            binding.slider.drawerLayout?.close()
            val sharingIntent = Intent(Intent.ACTION_SEND)
            val currentServerName = AppManager.getInstance().currentServerName
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, currentServerName)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Hi,\nPlease download the $currentServerName app on your device using below link.\n\nhttps://play.google.com/store/apps/details?id=com.lanredor.starbull&hl=en"
            )
            startActivity(Intent.createChooser(sharingIntent, "Share App link!"))
            // Sharing leaves the fragment as it is, but selectedPosition becomes NAV_ID_SHARE.
            // setMenuItemsVisible has no case for that id, so every toolbar action is hidden while
            // the previous screen stays visible.
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = Constants.NAV_ID_SHARE
        } else if (drawerItem.identifier == Constants.NAV_ID_LOGOUT) {
            // Logout leaves the screen to the logout callbacks, which finish into LoginActivity.
            logOut()
        } else {
            // Any other identifier puts quotes back into the container without changing
            // currentFragment or selectedPosition.
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, mQuotesFragment)
                .commit()
        }
        setMenuItemsVisible()
    }

    /**
     * Every bottom selection first unlocks the drawer and clears the cart view flag, so leaving
     * the cart through the bottom bar brings normal drawer use back. The four content items swap
     * in their fragment and highlight drawer positions 1, 3, 4 and 5. item_summary only sets
     * selectedPosition to 0; the drawer uses it as a neutral item. Returning true keeps the tapped
     * item shown as selected.
     */
    private fun setBottomNav() {
        binding.bottomNav.setOnNavigationItemSelectedListener {
            drawerLockClosed(false)
            AppManager.getInstance().cartView = false
            when (it.itemId) {
                R.id.item_deals -> {
                    addOrReplaceFragment(
                        mTradeFragment,
                        currentFragment,
                        true,
                        selectedPosition == Constants.NAV_ID_CHART,
                        R.id.container
                    )
                    currentFragment = mTradeFragment
                    // deselect clears any earlier drawer highlight, so only the matching position
                    // is left marked.
                    binding.slider.selectExtension.deselect()
                    binding.slider.selectExtension.select(3)
                    selectedPosition = Constants.NAV_ID_DEALS
                }
                R.id.item_history -> {
                    addOrReplaceFragment(
                        mHistoryFragment,
                        currentFragment,
                        true,
                        selectedPosition == Constants.NAV_ID_CHART,
                        R.id.container
                    )
                    currentFragment = mHistoryFragment
                    binding.slider.selectExtension.deselect()
                    binding.slider.selectExtension.select(5)
                    selectedPosition = Constants.NAV_ID_HISTORY
                }
                R.id.item_net_deals -> {
                    addOrReplaceFragment(
                        mNetDealsFragment,
                        currentFragment,
                        true,
                        selectedPosition == Constants.NAV_ID_CHART,
                        R.id.container
                    )
                    currentFragment = mNetDealsFragment
                    binding.slider.selectExtension.deselect()
                    binding.slider.selectExtension.select(4)
                    selectedPosition = Constants.NAV_ID_NETDEALS
                }
                R.id.item_quotes -> {
                    addOrReplaceFragment(
                        mQuotesFragment,
                        currentFragment,
                        true,
                        selectedPosition == Constants.NAV_ID_CHART,
                        R.id.container
                    )
                    currentFragment = mQuotesFragment
                    binding.slider.selectExtension.deselect()
                    binding.slider.selectExtension.select(1)
                    selectedPosition = Constants.NAV_ID_QUOTES
                }
                // Only selectedPosition changes here. The fragment and the drawer highlight are
                // left to the caller, and onDrawerItemSelect sets its own position right after
                // this.
                R.id.item_summary -> {
                    selectedPosition = 0
                }
                else -> binding.slider.setSelection(Constants.NAV_ID_CHART, false)
            }
            // Runs for every item, including item_summary. When the drawer is the caller, it runs
            // setMenuItemsVisible again once it has set the real position.
            setMenuItemsVisible()
            true
        }
    }

    /**
     * Re-attaches what onPause removed: the three NotificationService observers. It adds this
     * activity to JedisClient's observers and refreshes the summary, the summary visibility and
     * the mail badge. Cancelling disconTimer stops a disconnect that onPause scheduled, if the
     * user comes back within 5 seconds. It then checks for login and shows the terms and password
     * dialogs when they apply.
     */
    override fun onResume() {
        super.onResume()
        networkMonitor.register()
        inAppUpdate.onResume()
        isInBackground = false
        ATraderApp.mainActivity = this
        NotificationService.getInstance().addObserver(
            Constants.GET_FS_NOTIFICATION,
            getFSObserver,
        )
        NotificationService.getInstance().addObserver(
            Constants.GET_ACCOUNTS_NOTIFICATION,
            getAccountsObserver,
        )

        NotificationService.getInstance().addObserver(
            Constants.GETALLMAILS_NOTIFICATION,
            updateMailObserver,
        )
        hideKeyboard()
        fillAccountSummary()
        showHideSummaryBottom()
        drawerManager.updateMailBadge(MailRepository.unReadMails)
        // Added on every resume. onPause does not remove it, and update checks isInBackground to
        // ignore messages while the app is behind another package.
        JedisClient.addObserver(this)
        disconTimer.cancel()

        // IS_LOGOUT defaults to true, so with no stored value the login path runs. An empty
        // logged-in user id also leads there.
        if (ATraderApp.prefs.pull<Boolean>(Constants.IS_LOGOUT, true) || AppManager.getInstance().loggedInUserId.isEmpty()) {
            performLogin()
        }

        showTermsDialog()
        showForceChangePwAlert()
    }

    /**
     * Schedules the 5 second disconnect only when another package's activity is on top, for
     * example the home screen. Moving to another activity of this app does not schedule it. The
     * observers are removed on every pause, so summary, account and mail notifications sent while
     * paused are not applied; onResume refreshes the summary and the mail badge itself.
     */
    override fun onPause() {
        super.onPause()
        if (isApplicationSentToBackground(this)) {
            scheduleDisconnectTask()
            isInBackground = true
        }

        NotificationService.getInstance().removeObserver(
            Constants.GET_FS_NOTIFICATION,
            getFSObserver,
        )

        NotificationService.getInstance().removeObserver(
            Constants.GET_ACCOUNTS_NOTIFICATION,
            getAccountsObserver,
        )
        NotificationService.getInstance().removeObserver(
            Constants.GETALLMAILS_NOTIFICATION,
            updateMailObserver,
        )
    }

    /**
     * Reads the top activity of the most recent task through ActivityManager.getRunningTasks(1).
     * It returns true only when that activity belongs to a different package. An empty task list
     * gives false.
     */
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

    /**
     * Creates a fresh Timer, because a cancelled one cannot be reused, and runs
     * DisconnectTimerTask once after 5000 ms. The task gets a Handler bound to the looper of the
     * calling thread, which is the main thread when onPause calls this, and a reference to this
     * activity.
     */
    private fun scheduleDisconnectTask() {
        val handler = Handler()
        disconTimer = Timer()
        val doAsynchronousTask: TimerTask = DisconnectTimerTask(handler, this)

        disconTimer.schedule(doAsynchronousTask, 5000) // runs once after 5 seconds
    }

    /**
     * Automatic login runs only when a username and a password are stored, biometric login is off
     * and AUTOLOGIN is on. Every other case, and any login failure, finishes this activity into
     * LoginActivity. For example, stored credentials with biometric login enabled go straight to
     * the login screen. On success the terms and password checks run again, because the checks in
     * onResume follow this call at once and can run before the login has finished.
     */
    private fun performLogin() {
        val username =
            ATraderApp.prefs.pull(Constants.USERNAME, "")
        val password =
            ATraderApp.prefs.pull(Constants.PASSWORD, "")

        if (username.isNotEmpty() && password.isNotEmpty() && !(ATraderApp.prefs.pull(Constants.IS_BIOMETRIC_ENABLED, false)) && ATraderApp.prefs.pull(Constants.AUTOLOGIN, false)) {
            UserRepository.login(username, password, object : RequestCallBack {
                override fun onSuccess(message: String) {
                    // Quote symbols are refreshed and JedisClient is started before the logged-out
                    // flags are cleared. IS_LOGOUT false keeps the next onResume from logging in
                    // again.
                    mQuotesFragment.refreshSymbols()
                    JedisClient.run()
                    RedisReflection.isLoggedOut = false
                    ATraderApp.prefs.push(Constants.IS_LOGOUT, false)
                    showTermsDialog()
                    showForceChangePwAlert()
                }

                override fun onFailure(throwable: Throwable) {
                    AppManager.getInstance().showError(throwable, null)
                    openActivityWithFinish(LoginActivity::class.java, true)
                }
            })

        } else {
            openActivityWithFinish(LoginActivity::class.java, true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        inAppUpdate.onDestroy()
    }

    /**
     * Inflates every screen's toolbar actions into one menu, using the night variants when night
     * mode is stored. It then keeps the items in fields and lets setMenuItemsVisible hide
     * everything except the current screen's actions. The quotes fragment gets the same menu
     * through setMenu. Each findItem result goes into a non-null lateinit, so each of these ids
     * must exist in the inflated menus.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_chart, menu)

        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode,false)) {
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

        // With a null menu nothing is cached, and setMenuItemsVisible stays a no-op because
        // menuEdit is still uninitialized.
        menu?.let {
            mMenu = it

            menuAdd = it.findItem(R.id.add_symbol)
            menuEdit = it.findItem(R.id.edit)
            menuFavor = it.findItem(R.id.favFilter)
            filterItem = it.findItem(R.id.menu_filter)
            mMenuOptions = it


            mQuotesFragment.setMenu(it)

            writeMailItem = it.findItem(R.id.write_mail)
            addMenuItem = it.findItem(R.id.add_item)
            cartItem = it.findItem(R.id.cart_item)
            sortNameItem = it.findItem(R.id.sort_name)
            sortTimeItem = it.findItem(R.id.sort_time)
        }

        setMenuItemsVisible()

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Syncing after the state is restored makes the toggle icon match whether the drawer is open.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        actionBarDrawerToggle.syncState()
    }

    /**
     * The drawer toggle gets the first look, so the home button opens or closes the drawer. The
     * other actions are passed to the fragment of the screen they belong to. Handled items return
     * true, and unknown ids fall through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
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
            // One add action serves three screens, and selectedPosition decides which editor
            // opens. On any other screen a tap does nothing, but it still returns true.
            R.id.add_item -> {
                if (selectedPosition == Constants.NAV_ID_ALERT) {
                    openActivity(AddAlertActivity::class.java, null)
                } else if (selectedPosition == Constants.NAV_ID_CASH) {
                   openActivity(AddCashRequestActivity::class.java, null)
                } else if (selectedPosition == Constants.NAV_ID_LOAN) {
                    openActivity(AddLoanActivity::class.java, null)
                }
            }
            // The sort choice is stored in IS_SORT_BY_NAME and shared by deals and history. The
            // list of the current screen is refreshed: deals when on deals, history otherwise.
            // Then the sort pair flips, so the other choice is offered.
            R.id.sort_name -> {

                ATraderApp.prefs.push(Constants.IS_SORT_BY_NAME, true)
                if (selectedPosition == Constants.NAV_ID_DEALS) {
                    mTradeFragment.refreshDeals()
                } else
                    mHistoryFragment.refreshHistoryList()

                sortTimeItem.isVisible = true
                sortNameItem.isVisible = false
            }
            R.id.sort_time -> {
                ATraderApp.prefs.push(Constants.IS_SORT_BY_NAME, false)
                if (selectedPosition == Constants.NAV_ID_DEALS) {
                    mTradeFragment.refreshDeals()
                } else
                    mHistoryFragment.refreshHistoryList()

                sortTimeItem.isVisible = false
                sortNameItem.isVisible = true
            }
            // Toggles the quotes watchlist filter. The icon is chosen from isFavList before
            // setFavList flips it. When the filter is on, the plain icon comes back, in its white
            // variant in night mode. When it is off, ic_un_favor is set, but only if the watchlist
            // has entries.
            R.id.favFilter -> {

                if (mQuotesFragment.isFavList) {
                    if (ATraderApp.prefs.pull(Constants.IS_Night_Mode,false)) {
                        menuFavor.setIcon(R.drawable.ic_favor_white)
                    } else {
                        menuFavor.setIcon(R.drawable.ic_favor)
                    }
                } else {
                    // The watchlist is stored under the logged-in user id as a single string
                    // joined by STRING_SEPARATOR. Splitting an empty string gives one empty
                    // element, so the empty case is cleared explicitly. With no symbols a toast
                    // asks for some, and the filter is not toggled.
                    val symbolsString =
                        ATraderApp.prefs.pull(AppManager.getInstance().loggedInUserId, "")

                    val symbolsList: MutableList<String> = java.util.ArrayList(symbolsString.split(Constants.STRING_SEPARATOR))
                    if (symbolsString == "") {
                        symbolsList.clear()
                    }

                    if (symbolsList.isEmpty()) {
                        Toast.makeText(this, "Please Add Symbols To Watchlist.", Toast.LENGTH_SHORT).show()
                        return true
                    } else {
                        menuFavor.setIcon(R.drawable.ic_un_favor)
                    }
                }
                mQuotesFragment.setFavList()
            }
            // edit and done both call setEditing, which switches the editing mode of the quotes
            // fragment on or off.
            R.id.edit -> {
                mQuotesFragment.setEditing()
                return true
            }
            R.id.cart_item -> {
                showEsoukCart()
                return true
            }
            // Opens the mail composer with empty MailSubject and MailTo extras.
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

    /**
     * Handles JedisClient messages given as JSON text. A message is ignored while in the
     * background and whenever its ERROR_MESSAGE is not exactly "Successful Communication". The
     * rest are routed by substrings of the whole text, tested in order: Login, then GetFS or
     * GetLoanLimit, then GetAllMails, then GetAlertNotifications or Logout. Anything else counts
     * as quote data. Any exception, such as text that is not a JSON object, is caught and the
     * message is dropped.
     */
    override fun update(observable: java.util.Observable, data: Any?) {
        try {
            if (!isInBackground) {
                val jsonObject = JSONObject(data.toString())
                val message = jsonObject.optString("ERROR_MESSAGE")
                if (message != "Successful Communication") {
                    return
                }

                // The order of these tests matters. A message whose text contains "Login" anywhere
                // is handled as a login, even if it also names another request.
                if (data.toString().contains("Login")) {
                    runOnUiThread {
                        drawerManager.refreshAccounts()
                        drawerManager.updatePeriodicBadgeCount()
                        // After a login message the drawer accounts and badges are reloaded, and
                        // the quotes fragment applies its first sort.
                        mQuotesFragment.sortFirstTime()
                    }
                } else if (data.toString().contains("GetFS") || data.toString()
                        .contains("GetLoanLimit")
                ) {
                    runOnUiThread { fillAccountSummary() }
                } else if (data.toString().contains("GetAllMails")) {
                    // View work is posted to the UI thread; quote data (last branch) is handed
                    // over on the calling thread and setSymbolData posts its own view work.
                    runOnUiThread {
                        if (selectedPosition == Constants.NAV_ID_MAILS) {
                            showHideSummaryBottom()
                        }
                    }
                    // getInt throws when TotalMails is missing. The catch below then drops the
                    // rest of the handling, but the summary work posted just before is still
                    // queued.
                    jsonObject.getInt("TotalMails").let { runOnUiThread { drawerManager.updateMailBadge(it) } }
                } else if (data.toString().contains("GetAlertNotifications") || data.toString()
                        .contains("Logout")
                ) {
                    runOnUiThread { drawerManager.updatePeriodicBadgeCount() }
                } else {
                    mQuotesFragment.setSymbolData(JSONObject(data.toString()))
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Network monitoring starts when the activity becomes visible and stops in onStop.
     */
    override fun onStart() {
        super.onStart()
        networkMonitor.register()
    }

    override fun onStop() {
        super.onStop()
        networkMonitor.unregister()
    }

    /**
     * The first back press never leaves the app. In the cart it goes back to the catalogue and
     * unlocks the drawer. With the drawer open it closes it. Otherwise it opens the drawer, shows
     * a hint and starts a 3 second window. A second press in that window plays the logout sound,
     * unsubscribes JedisClient and finishes, even if the drawer is open. For example, pressing
     * again after 2 s exits, but after 4 s the cycle starts over.
     */
    override fun onBackPressed() {
        if (numberOfBackPresses == 0) {
            if (AppManager.getInstance().isCartView) {
                switchToEsouk()
                actionBarDrawerToggle.isDrawerIndicatorEnabled = true
                binding.slider.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                return
            } else if (binding.slider.drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                binding.slider.drawerLayout?.close()
                return
            } else {
                binding.slider.drawerLayout?.open()
                numberOfBackPresses = 1
                // Each window gets a new Timer, and the reset runs on that Timer's own thread
                // after 3000 ms.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        numberOfBackPresses = 0
                    }
                }, 3000)  // 1000 = 1sec
                Toast.makeText(ATraderApp.appContext, R.string.back_pressed, Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            SoundManager.getInstance()!!.playSound(this, "logout")
            JedisClient.unSubscribe()
            finish()
            super.onBackPressed()
        }
    }


    /**
     * Hides every cached action, then shows the ones that belong to selectedPosition. Nothing
     * happens until onCreateOptionsMenu has cached the items, which is checked through menuEdit.
     * Screens with no case here, such as chart, news or settings, end up with no actions.
     */
    private fun setMenuItemsVisible() {
        if (::menuEdit.isInitialized) {
            cartItem.isVisible = false
            menuEdit.isVisible = false
            menuAdd.isVisible = false
            menuFavor.isVisible = false
            writeMailItem.isVisible = false
            sortNameItem.isVisible = false
            sortTimeItem.isVisible = false
            filterItem.isVisible = false
            addMenuItem.isVisible = false
            when (selectedPosition) {
                Constants.NAV_ID_QUOTES -> {
                    menuEdit.isVisible = true
                    menuAdd.isVisible = true
                    menuFavor.isVisible = true
                    // Favourites show on quotes only when more than 5 symbols have currencyTypeId
                    // 1. For example, 5 such symbols hide the action and 6 show it.
                    if (SymbolsRepository.getSymbolsList().filter { it.currencyTypeId == 1 }.size <=5) {
                        menuFavor.isVisible = false
                    }
                }
                Constants.NAV_ID_DEALS -> {
                    // The visible sort item is the one not in use, so a list sorted by name shows
                    // the time item.
                    if (ATraderApp.prefs.pull(Constants.IS_SORT_BY_NAME, false)) {
                        sortNameItem.isVisible = false
                        sortTimeItem.isVisible = true
                    } else {
                        sortNameItem.isVisible = true
                        sortTimeItem.isVisible = false
                    }

                }
                Constants.NAV_ID_CASH, Constants.NAV_ID_LOAN, Constants.NAV_ID_ALERT -> {
                    addMenuItem.isVisible = true
                }
                Constants.NAV_ID_HISTORY -> {
                    filterItem.isVisible = true
                    if (ATraderApp.prefs.pull(Constants.IS_SORT_BY_NAME, false)) {
                        sortNameItem.isVisible = false
                        sortTimeItem.isVisible = true
                    } else {
                        sortNameItem.isVisible = true
                        sortTimeItem.isVisible = false
                    }

                }
                Constants.NAV_ID_MAILS -> writeMailItem.isVisible = true

                // Each visit to the catalogue creates a new red badge with the current cart size
                // and attaches it to the cart action in the toolbar.
                Constants.NAV_ID_SOUK -> {
                    cartItem.isVisible = true
                    badge = BadgeDrawable.create(binding.toolbar.context)
                    badge.backgroundColor = Color.RED
                    badge.number = SoukItemRepository.getCartItems().size
                    BadgeUtils.attachBadgeDrawable(badge, binding.toolbar, R.id.cart_item)
                }
            }
        }
    }

    /**
     * Builds the same badge as the souk case of setMenuItemsVisible: a new red BadgeDrawable with
     * the cart item count, attached to the cart_item action of the toolbar.
     */
    fun updateCartBadge() {
        badge = BadgeDrawable.create(binding.toolbar.context)
        badge.backgroundColor = Color.RED
        badge.number = SoukItemRepository.getCartItems().size
        BadgeUtils.attachBadgeDrawable(badge, binding.toolbar, R.id.cart_item)
    }

    /**
     * The drawer and its header both add their state to the bundle before the platform saves it.
     * onCreate passes the restored bundle to DrawerManager.
     */
    override fun onSaveInstanceState(_outState: Bundle) {
        var outState = binding.slider.saveInstanceState(_outState)
        outState = drawerManager.headerView.saveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * The icon toggles whether the summary strip is shown at all. Tapping the strip toggles the
     * expanded rows. Both flags default to true, so the first tap on either one stores false. For
     * a physical current user the expand flag still flips, but the view is not refreshed here.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_summary_icon -> {
                ATraderApp.prefs.push(Constants.IS_SUMMARY_SHOWED, !ATraderApp.prefs.pull(Constants.IS_SUMMARY_SHOWED, true))
                showHideSummaryBottom()
            }
            R.id.ll_summary -> {
                ATraderApp.prefs.push(Constants.IS_SUMMARY_EXPANDED, !ATraderApp.prefs.pull(Constants.IS_SUMMARY_EXPANDED, true))
                if (AppManager.getInstance().currentUser().isPhysical) {
                    return
                }
                showHideSummaryBottom()

            }
        }
    }

    /**
     * Applies the two stored summary flags to the views. The shown flag sets the strip visibility,
     * the toggle icon and the bottom bar colour, which has night and day variants when the strip
     * is hidden. When the stored IS_PHYSICAL flag is set it stops there. Otherwise the expanded
     * flag shows or hides rows 2 to 4 and starts the fade-in animation on them.
     */
    private fun showHideSummaryBottom() {
        if (ATraderApp.prefs.pull(Constants.IS_SUMMARY_SHOWED, true)) {
            binding.llSummary.visibility = View.VISIBLE
            if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
                binding.ivSummaryIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_summary_dark
                    )
                )
            } else {
                binding.ivSummaryIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_summary_light
                    )
                )
            }
            binding.bottomNav.setBackgroundColor(getColor(R.color.color_background))
        } else {
            binding.llSummary.visibility = View.GONE
            if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
                binding.bottomNav.setBackgroundColor(getColor(R.color.light_black))
            } else {
                binding.bottomNav.setBackgroundColor(getColor(R.color.light_bg_color))
            }
            binding.ivSummaryIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_summary_up_trans
                )
            )
        }
        if (ATraderApp.prefs.pull(Constants.IS_PHYSICAL, false)) {
            return
        }
        if (ATraderApp.prefs.pull(Constants.IS_SUMMARY_EXPANDED, true)) {
            summaryBinding.layoutSummary2.visibility = View.VISIBLE
            summaryBinding.layoutSummary3.visibility = View.VISIBLE
            summaryBinding.layoutSummary4.visibility = View.VISIBLE

            summaryBinding.layoutSummary2.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary3.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary4.startAnimation(fadeinAnim)
        } else {
            summaryBinding.layoutSummary2.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary3.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary4.startAnimation(fadeinAnim)

            summaryBinding.layoutSummary2.visibility = View.GONE
            summaryBinding.layoutSummary3.visibility = View.GONE
            summaryBinding.layoutSummary4.visibility = View.GONE
        }
    }

    /**
     * Writes the financial standing from FSRepository.mFs into the summary strip. The label texts
     * are set first: premium wording, physical or normal layout, and currency sign. After that,
     * and only when mFs holds an account, the values are formatted and coloured. A physical
     * current user gets a single computed balance line instead. Every call shown here, from
     * onResume, the FS observer and update, runs on the main thread.
     */
    fun fillAccountSummary() {
        // Servers that treat commission as premium use their own summary labels
        if (ServersRepository.currentServer.commissionAsPremium) {
            summaryBinding.lblEquity.text = getString(R.string.summary_value)
            summaryBinding.lblFreeMargin.text = getString(R.string.summary_free_value)
            summaryBinding.lblUsedMargin.text = getString(R.string.summary_used_value)
            summaryBinding.lblPl.text = getString(R.string.summary_market_difference)
            summaryBinding.lblAccount.text = getString(R.string.summary_user)
            summaryBinding.lblCredit.text = getString(R.string.summary_trust)
            summaryBinding.lblMarginLevel.text = getString(R.string.summary_value_level)
        }
        // The physical layout hides every row along with the free margin and balance values. Only
        // the balance label stays, and fillPhysicalAccountSummary puts the amount into it.
        val isPhysical = ATraderApp.prefs.pull(Constants.IS_PHYSICAL, false)
        if (isPhysical) {
            summaryBinding.layoutSummary1.setVisibility(View.GONE)
            summaryBinding.layoutSummary2.setVisibility(View.GONE)
            summaryBinding.layoutSummary3.setVisibility(View.GONE)
            summaryBinding.layoutSummary4.setVisibility(View.GONE)
            summaryBinding.lblBalance.text =
                String.format("%s%s", getString(R.string.physical_balance), ":")
            summaryBinding.lblFreeMargin.visibility = View.GONE
            summaryBinding.tvFreeMargin.visibility = View.GONE
            summaryBinding.tvBalance.visibility = View.GONE
        } else {
            summaryBinding.layoutSummary1.setVisibility(View.VISIBLE)
            summaryBinding.layoutSummary2.setVisibility(View.VISIBLE)
            summaryBinding.layoutSummary3.setVisibility(View.VISIBLE)
            summaryBinding.layoutSummary4.setVisibility(View.VISIBLE)
            summaryBinding.lblBalance.text =
                String.format("%s%s", getString(R.string.balance), ":")
            summaryBinding.lblFreeMargin.visibility = View.VISIBLE
            summaryBinding.tvFreeMargin.visibility = View.VISIBLE
            summaryBinding.tvBalance.visibility = View.VISIBLE
            // This applies the expanded choice again, so a refresh does not undo a collapse made
            // in showHideSummaryBottom after the rows above were all made visible.
            if (ATraderApp.prefs.pull(Constants.IS_SUMMARY_EXPANDED, true)) {
                summaryBinding.layoutSummary2.setVisibility(View.VISIBLE)
                summaryBinding.layoutSummary3.setVisibility(View.VISIBLE)
                summaryBinding.layoutSummary4.setVisibility(View.VISIBLE)
            } else {
                summaryBinding.layoutSummary2.setVisibility(View.GONE)
                summaryBinding.layoutSummary3.setVisibility(View.GONE)
                summaryBinding.layoutSummary4.setVisibility(View.GONE)
            }
        }

        // An accountId of 0 means no standing has arrived yet. In that case the label changes
        // above are all this method does.
        if (FSRepository.mFs.accountId != 0L) {
            var accountId = ""
            // With no logged-in user id, the account id comes from the account whose id is the
            // stored SELECTED_ACCOUNT_ID, if mUserList has one. Otherwise it stays empty. mUserList
            // must hold a value here, or !! throws.
            if (AppManager.instance.loggedInUserId.isEmpty()) {
                UserRepository.mUserList.value!!.forEach {
                    if (it.id == ATraderApp.prefs.pull(Constants.SELECTED_USER_ID, "")) {
                        accountId = it.accountId
                    }
                }
            } else {
                // With a logged-in user id, the account id is the standing's own numeric id as
                // text.
                accountId = FSRepository.mFs.accountId.toString()
            }

            // findLast takes the last match when two accounts share an account id. With no match
            // selectedUser is null, and the label texts set above stay as they are.
            val selectedUser = UserRepository.accounts
                .findLast { accountId == it.accountId }

            selectedUser?.let {

                // With a currency sign, each label is formatted through currency_sign_format
                // together with the sign. Without one, the plain label gets a colon. On premium
                // servers the second premium label set then replaces the first.
                if (it.currencySign.isNotEmpty()) {
                    summaryBinding.lblBalance.text = labelWithSign(getString(R.string.balance), it.currencySign)
                    summaryBinding.lblTotal.text = labelWithSign(getString(R.string.total_values), it.currencySign)
                    summaryBinding.lblCredit.text = labelWithSign(getString(R.string.credit), it.currencySign)
                    summaryBinding.lblEquity.text = labelWithSign(getString(R.string.equity), it.currencySign)
                    summaryBinding.lblFreeMargin.text = labelWithSign(getString(R.string.free_margin), it.currencySign)
                    summaryBinding.lblUsedMargin.text = labelWithSign(getString(R.string.used_margin), it.currencySign)
                    summaryBinding.lblAssets.text = labelWithSign(getString(R.string.assets_value), it.currencySign)
                    summaryBinding.lblPl.text = labelWithSign(getString(R.string.floating_pl), it.currencySign)

                    if (ServersRepository.currentServer.commissionAsPremium) {
                        summaryBinding.lblEquity.text = labelWithSign(getString(R.string.summary_value2), it.currencySign)
                        summaryBinding.lblFreeMargin.text = labelWithSign(getString(R.string.summary_free_value2), it.currencySign)
                        summaryBinding.lblUsedMargin.text = labelWithSign(getString(R.string.summary_used_value2), it.currencySign)
                        summaryBinding.lblPl.text = labelWithSign(getString(R.string.summary_market_difference2), it.currencySign)
                        summaryBinding.lblAccount.text = labelWithSign(getString(R.string.summary_user2), it.currencySign)
                        summaryBinding.lblCredit.text = labelWithSign(getString(R.string.summary_trust2), it.currencySign)
                        summaryBinding.lblMarginLevel.text = labelWithSign(getString(R.string.summary_value_level2), it.currencySign)
                    }
                } else {
                    summaryBinding.lblBalance.text = "${getString(R.string.balance)}:"
                    summaryBinding.lblTotal.text = "${getString(R.string.total_values)}:"
                    summaryBinding.lblCredit.text = "${getString(R.string.credit)}:"
                    summaryBinding.lblEquity.text = "${getString(R.string.equity)}:"
                    summaryBinding.lblFreeMargin.text = "${getString(R.string.free_margin)}:"
                    summaryBinding.lblUsedMargin.text = "${getString(R.string.used_margin)}:"
                    summaryBinding.lblAssets.text = "${getString(R.string.assets_value)}:"
                    summaryBinding.lblPl.text = "${getString(R.string.floating_pl)}:"
                }
            }

            // For a physical current user the balance line replaces the value fields, and the rest
            // of the method is skipped.
            if (AppManager.instance.currentUser().isPhysical) {
                fillPhysicalAccountSummary(selectedUser, accountId)
                return
            }

            summaryBinding.tvAccount.text = "${selectedUser?.accountIdPrefix}$accountId"
            summaryBinding.tvUsedMargin.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.usedMargin)
            summaryBinding.tvBalance.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.balance)
            summaryBinding.tvPl.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.totalPL)
            summaryBinding.tvTotalValue.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.totalValues)
            summaryBinding.tvAssets.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.assetsValue)
            summaryBinding.tvFreeMargin.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.freeMargin)
            summaryBinding.tvEquity.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.equity)
            summaryBinding.tvMarginLevel.text =
                AppManager.instance.formatSummaryValue(FSRepository.mFs.marginLevel) + "%"
            summaryBinding.tvCredit.text = AppManager.instance.formatSummaryMoney(FSRepository.mFs.credit)

            // Below a 100 percent margin level every value field turns red, otherwise blue. For
            // example, 99.5 is red and exactly 100 is blue.
            if(FSRepository.mFs.marginLevel < 100) {
                setMarginColor(resources.getColor(R.color.color_red_200))
            }else{
                setMarginColor(resources.getColor(R.color.color_blue_200))
            }
        }
    }

    /**
     * Fills currency_sign_format with the label as the first argument and the sign as the second.
     * The resource decides where the sign goes and what punctuation surrounds it.
     */
    private fun labelWithSign(label: String, sign: String): String {
        val format = getString(R.string.currency_sign_format)
        return  String.format(format, label, sign)
    }

    /**
     * Writes one line into the balance label: the label, with a currency sign when the user has
     * one, followed by balance + credit - usedMargin. The amount uses US grouping and two decimals
     * and is padded to 12 characters. For example, balance 1000, credit 200 and used margin 150
     * give "    1,050.00". With no account in mFs the amount is left empty.
     */
    private fun fillPhysicalAccountSummary(user: User?, accountId: String) {
        var lblBalance: String = String.format("%s%s", getString(R.string.physical_balance), ":")
        if (user != null && user.currencySign.isNotEmpty())
            lblBalance = labelWithSign(getString(R.string.physical_balance), user.currencySign)

        var currencyBalance = ""
        if (FSRepository.mFs.accountId != 0L) {
            val nCurrencyBalance =
                FSRepository.mFs.balance + FSRepository.mFs.credit - FSRepository.mFs.usedMargin
            currencyBalance = String.format(Locale.US, "%,12.2f", BigDecimal(nCurrencyBalance))
        }

        summaryBinding.lblBalance.text = String.format("%s%s", lblBalance, currencyBalance)
    }

    /**
     * Shows the progress bar and plays the logout sound, then asks UserRepository to log out. Both
     * outcomes hide the bar and finish into LoginActivity. On success a non-empty server message
     * is shown as a toast; on failure the error is shown.
     */
    fun logOut(){
        binding.progressBar.visibility = View.VISIBLE
        val soundManager = SoundManager.instance
        soundManager!!.playSound(this, "logout")

        UserRepository.logout(object : RequestCallBack{
            override fun onSuccess(message: String) {
                binding.progressBar.visibility = View.GONE
                if (message.isNotEmpty()) {
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                }
                openActivityWithFinish(LoginActivity::class.java, true)
            }

            override fun onFailure(throwable: Throwable) {
                binding.progressBar.visibility = View.GONE
                AppManager.instance.showError(throwable, null)
                openActivityWithFinish(LoginActivity::class.java, true)
            }
        })
    }

    /**
     * Gives one text colour to every value field and to the account line. The labels keep their
     * own colours.
     */
    private fun setMarginColor(color: Int) {
        summaryBinding.tvBalance.setTextColor(color)
        summaryBinding.tvFreeMargin.setTextColor(color)
        summaryBinding.tvPl.setTextColor(color)
        summaryBinding.tvEquity.setTextColor(color)
        summaryBinding.tvUsedMargin.setTextColor(color)
        summaryBinding.tvMarginLevel.setTextColor(color)
        summaryBinding.tvCredit.setTextColor(color)
        summaryBinding.tvAccount.setTextColor(color)
    }

    private fun setMenuColors() {
        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
            var unwrappedDrawable: Drawable =
                ResourcesCompat.getDrawable(resources, R.drawable.ic_add, null)!!
            val wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable)
            DrawableCompat.setTint(wrappedDrawable, Color.WHITE)
        }
    }
    //show snack bar with different action type
    fun showSnackBarWithAction(text: String?, action: String) {
        // An empty action gives an empty action title, so the snackbar shows only its text. Any
        // other action shows the check label, and a tap switches to the trade, history, mail or
        // alert screen that the action names. An action not listed below shows the label but does
        // nothing when tapped.
        var actionTitle = ""

        if (action != "") {
            actionTitle = ATraderApp.appContext.getString(R.string.snack_check)
        }

        // Snackbar.make throws IllegalArgumentException when it finds no suitable parent above
        // binding.root. That case is printed, and no snackbar appears.
        try {
            getVisibleFragment()

            val snackBar = Snackbar.make(binding.root, text.toString(), Snackbar.LENGTH_SHORT)
                .setAction(actionTitle, View.OnClickListener { v ->
                    when (action) {
                        Constants.ACTION_SWITCH_TRADE -> {
                            switchToTradeTab()
                        }
                        Constants.ACTION_SWITCH_HISTORY -> {
                            switchToHistoryTab()
                        }
                        Constants.ACTION_SWITCH_MAIL -> {
                            switchToMailTab()
                        }
                        Constants.ACTION_SWITCH_ALERT -> {
                            switchToAlertTab()
                        }
                    }
                })

            val snackBarView = snackBar.view
            val snackBarTextView =
                snackBarView.findViewById<TextView>(R.id.snackbar_text) ?: throw NullPointerException(
                    "null cannot be cast to non-null type android.widget.TextView"
                )
            snackBarTextView.setTextColor(Color.WHITE)
            snackBar.show()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

    }

    /**
     * Returns the first fragment in the manager's list that reports itself visible, and
     * mQuotesFragment when none does.
     */
    private fun getVisibleFragment(): Fragment {
        val fragments = supportFragmentManager.fragments
        fragments.forEach {
            if (it.isVisible)
                return it
        }
        return mQuotesFragment
    }

    /**
     * The numbers in these switch methods are drawer identifiers from the list above
     * onDrawerItemSelect. setSelection with one argument also fires the item's click handling,
     * unlike the false passed in setBottomNav.
     */
    fun switchToTradeTab() {
        binding.slider.setSelection(3)
    }

    fun switchToHistoryTab() {
        binding.slider.setSelection(5)
    }

    fun switchToMailTab() {
        binding.slider.selectExtension.deselect()
        binding.slider.setSelection(12)
    }

    fun switchToChart() {
        binding.slider.selectExtension.deselect()
        binding.slider.setSelection(2)
    }

    /**
     * Goes back to the catalogue through drawer item 6 and clears the cart view flag. Both
     * onBackPressed and the cart's toolbar navigation button come here.
     */
    fun switchToEsouk() {
        binding.slider.selectExtension.deselect()
        binding.slider.setSelection(6)
        AppManager.instance.setCartView(false)
    }

    fun switchToAlertTab() {
        binding.slider.selectExtension.deselect()
        binding.slider.setSelection(7)
    }

    fun switchToQuotes() {
        binding.slider.setSelection(1)
    }

    /*-----------------------------------ESOUK Screens Switching -------------------------------*/
    fun showEsoukCart() {
        // The cart replaces the current screen, and the bottom bar then goes to item_summary,
        // whose listener unlocks the drawer and clears the cart flag. Only after that are
        // selectedPosition set to 6, the drawer locked and the cart flag set. These last steps
        // must stay after the bottom selection, or the listener would undo them.
        addOrReplaceFragment(
            mEsoukCartFragment,
            currentFragment,
            true,
            selectedPosition == Constants.NAV_ID_CHART,
            R.id.container
        )
        currentFragment = mEsoukCartFragment
        binding.bottomNav.selectedItemId = R.id.item_summary
        selectedPosition = 6

        drawerLockClosed(true)
        AppManager.instance.setCartView(true)
    }

    /**
     * Hides the cart and shows the catalogue in one transaction instead of replacing it.
     * executePendingTransactions runs any earlier commits first, so both fragments are in place
     * when this transaction hides and shows them. selectedPosition is not changed, so
     * setMenuItemsVisible works from the screen the cart was opened on.
     */
    fun backToCatalogue() {
        val trans = supportFragmentManager.beginTransaction()
        supportFragmentManager.executePendingTransactions()
        trans.hide(mEsoukCartFragment)
        trans.show(mESoukFragment);
        trans.commit()
        currentFragment = mESoukFragment
        // As back does from the cart: the drawer unlocked again and the cart icon with its badge back.
        AppManager.instance.setCartView(false)
        drawerLockClosed(false)
        setMenuItemsVisible()
    }
    /*-----------------------------------ESOUK Screens Switching -------------------------------*/

    fun selectAccount(account: User) {
        // When eSouq is enabled, its drawer entry is removed before the switch. The new account is
        // stored as the selected one and becomes the logged-in user. The cash request and loan
        // repositories are marked unfetched, so their screens load again for the new account.
        if (GenericPolicyRepository.mGenericPolicy.enableESouq) {
            drawerManager.removeSoukMenu()
        }

        ATraderApp.prefs.push(Constants.SELECTED_USER_ID, account.id)
        AppManager.instance.setLoggedInUserId(account.id)
        // The drawer header marks the account in use, so a tap on another one there switches.
        drawerManager.headerView.setActiveProfile(UserRepository.accounts.indexOf(account).toLong())
        CashRequestRepository.setFetched(false)
        CreditLoanRepository.setFetched(false)

        // Fetches the standing of the new account. On success the account list is redrawn if its
        // adapter exists, the app switches to quotes and the select sound plays. On failure the
        // error is shown.
        showProgressHUD()
        FSRepository.getFinancialStanding(object : RequestCallBack{
            override fun onSuccess(message: String) {
                hideProgressHUD()
                if (mAccountFragment.isAdapterInitialized)
                    mAccountFragment.mAdapter.notifyDataSetChanged()

                switchToQuotes()
                val soundManager = SoundManager.instance
                soundManager!!.playSound(this@MainActivity, "selectaccount")
            }

            override fun onFailure(throwable: Throwable) {
                AppManager.instance.showError(throwable, null)
            }
        })
    }

    // Shows the license terms to a logged-in user who has not accepted them yet.
    private fun showTermsDialog() {
        // onResume and a successful automatic login both call this. acceptTermsShowed keeps the
        // second call from opening another dialog while the first one is up.
        if (!AppManager.getInstance().loggedInUserId.isEmpty() && !AppManager.getInstance().isTermsAccepted && !acceptTermsShowed) {
            val dialogTermsBinding = DialogAcceptTermsBinding.inflate(layoutInflater)
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setView(dialogTermsBinding.root)
            val alertDialog = dialogBuilder.create()
            // The full agreement text is set in code rather than from resources, so it shows
            // unchanged in every locale.
            dialogTermsBinding.tvConditions.text =
                "End User License Agreement - Northwind Labs Co EULA, Terms and Conditions\n" +
                        "            \n" +
                        "            I have read the following Terms and Conditions, including Northwind’s Policies.\n" +
                        "            \n" +
                        "            -       I understand all such terms and that these Terms and Conditions, together with all policies are an inseparable part of a binding agreement between me and Northwind Labs Co (the “Agreement”).\n" +
                        "            -       I am over 18 and the information provided in this application is true and correct and that I will notify Northwind Labs Co of any material changes.\n" +
                        "            -       Northwind Labs Co may not be able to ascertain the appropriateness of any product to me, including due to lack of experience or undisclosed information.\n" +
                        "            -       I have entered full, accurate and truthful details, including my residential address and identity.\n" +
                        "            -       Futures, Options, Stocks and other type of scripts that my broker offers to me and other Currency trading all have large potential rewards, but they also have large potential risk. You must be aware of the risks and be willing to accept them in order to invest in these markets. Don’t trade with money you can’t afford to lose, and I’m trading with this broker and IB at my own risk.\n" +
                        "            -       Before I begin carrying out transactions with Northwind Trader electronic system, I understand the rules and provisions of the stock exchange offering the system, or of the financial instruments listed that you intend to trade, as well as my broker’s conditions. Online trading has inherent risks due to system responses/reaction times and access times that may vary due to market conditions, system performance and other factors, and on which I have no influence. I’m aware of these additional risks in electronic trading before I carry out investment transactions, and I’m trading with Northwind Trader at my own risk.\n" +
                        "            -       Northwind Labs Co may at any time without limitation amend any of the terms set out in this agreement by posting such information on our website.\n" +
                        "            \n" +
                        "            This End User License Agreement (“EULA”) is an agreement between you the end user (“You” or “User” interchangeably) and Northwind Labs Co, an FZE corporation incorporated in JORDAN, its subsidiaries and affiliates (“Licensor”).  This EULA governs your use of Northwind Trading Platform and all related software, Northwind Trading Add-Ons, Application Programming Interfaces (“API”), programs, documentation, and updates and upgrades that replace or supplement the Software and are not distributed with a separate license (together the “Software”). This Software is licensed to you free of charge. You do not own this Software. By installing or using the Software, you consent to be bound by this EULA. IF YOU DO NOT AGREE TO EACH AND EVERY TERM OF THIS EULA, THEN YOU MAY NOT INSTALL OR USE THE SOFTWARE OR IF IT HAS ALREADY BEEN INSTALLED THEN YOU MUST DELETE THE SOFTWARE FROM YOUR COMPUTER AND/OR OTHER DEVICE(S).\n" +
                        "             \n" +
                        "            The following terms and conditions govern all access to and use of the Software. By installing and/or using the Software you accept without limitations or alterations, each and every term and condition contained herein. THIS AGREEMENT IS A BINDING CONTRACT AND INCLUDES TERMS THAT MIGHT LIMIT YOUR LEGAL RIGHTS AND LICENSOR’S LIABILITY TO YOU. CONSULT YOUR ATTORNEY BEFORE AGREEING IF YOU DO NOT UNDERSTAND ANY OF THE TERMS HERE.\n" +
                        "             \n" +
                        "            1. GRANT OF LICENSE\n" +
                        "             \n" +
                        "            1.1 Subject to Your acceptance and ongoing compliance with the terms of this EULA, Licensor grants you a limited non-exclusive, non-transferable and revocable right and license to install and use a copy of Northwind Trading Platform in multiple computers and/or supported devices. This license is restricted to your personal non-commercial use or if User is a corporate entity for the use of its employees in the course of each individual's employment.  This license permits you to make one copy of Software for backup or archival purposes only. Any copying and/or redistribution or alternatively facilitating in redistribution of the Software is strictly prohibited without the prior express written consent by Licensor. You are acquiring no right to use, and shall not use, without Licensor's prior written consent, the terms or existence of this EULA, the names, characters, artwork, designs, trade names, copyrighted materials, trademarks or service marks of Northwind Labs Co, its affiliates, agents, vendors and licensors. Software is provided in object code form only.\n" +
                        "             \n" +
                        "            2. SCOPE OF LICENSE & LIMITATIONS\n" +
                        "             \n" +
                        "            2.1  You shall not (a) use, copy, merge, make derivative works of or transfer copies of the Software, except as specifically authorized in this EULA; (b) use the backup or archival copy of the Software (or permit any third party to use such copy) for any purpose other than to replace the original copy in the event that it is destroyed or becomes defective; (c) rent, lease, sublicense, distribute, transfer, copy, modify or timeshare the Software or any of your rights under this EULA, except as expressly authorized in this EULA; (d) provide unauthorized third parties with access to or use of the Software; (e) reverse engineer, disassemble, decompile or otherwise attempt to access the source code of the Software, except and only to the extent that such activity is expressly permitted by applicable law; or (f) use the Software after any termination or cancellation of this license granted in Grant of License Section set herein.\n" +
                        "             \n" +
                        "            2.2 The Software is not intended for distribution to, or use by, any person in any country or jurisdiction where such distribution or use would be contrary to local law or regulation. It is your responsibility to ascertain the terms of the EULA and comply with any local law or regulation to which you are subject. You shall not use or permit anyone to use the Software for any unlawful or unauthorized purpose.\n" +
                        "             \n" +
                        "            2.3 Nothing in this EULA shall provide You with any proprietary rights in the Software or any information provided in the Software including but not limited to any promotional material.\n" +
                        "             \n" +
                        "            3. THIRD PARTIES\n" +
                        "             \n" +
                        "            3.1 The Software may provide you with the ability to access a variety of information, market data feeds, FIX/DDE supporting data feeds, materials, trading strategies, trading recommendations or any other content or offer for any type of services from third parties (\"Third-Party Content\"), including plugins within the Software created by independent third parties (“Software Plug-Ins”) and various sets of programming instructions and standards that allow access to a web-based software application or Application Programming Interface (“API”) tailored to the customized trading needs of Brokers and/or Users and are designed specifically for the Software by licensed Vendors in Licensor’s ISV network (“Software Compatible API”) and through links to other websites and forums on which users or other third parties, themselves, may post Third-Party Content. Whenever you access Third Party Content and/or Software Plug-Ins and/or Software Compatible API, YOU PROCEED AT YOUR OWN RISK. You understand and agree that such third parties are solely responsible for any such Third Party Content and/or Software Plug-Ins and/or Software Compatible API and you further agree that Licensor is not, and will not be, liable for any such Third Party Content and/or Software Plug-Ins and/or Software Compatible API and/or other material posted and/or otherwise provided by third parties. You further acknowledge that Licensor does not control the third parties who provide Third-Party Content, Software Plug-Ins, and Software Compatible API and Licensor does not necessarily (and is not obligated to) review or screen any Third-Party Content, Software Plug-Ins, and Software Compatible API either before or after it becomes available through the Software, and cannot and does not guarantee, attest to, verify, or otherwise warrant that any Third-Party Content Software Plug-Ins, and Software Compatible API is or will be accurate; free from errors, defects or harmful elements; consistent with what it purports to be; appropriate to fit your needs; or otherwise safe or non-objectionable. You agree that Licensor shall not be held liable for any trading activities or other activities that occur on any website you access through Third Party Content, Software Plug-Ins or Software Compatible API. Licensor allows these Third-Party Content, Software Plug-Ins or Software Compatible API as a convenience, and does not endorse and hereby disclaim liability from any and all content or services offered by these Third-Party Content, Software Plug-Ins or Software Compatible API.\n" +
                        "             \n" +
                        "            3.2 User hereby acknowledges and agrees that the Software may incorporate into, and may incorporate itself, software and other technology owned and controlled by third parties. The Software will only incorporate such third-party software or technology for the purpose of (a) adding new or additional functionality or (b) improving the technical performance of the Software. Any such third-party software or technology that is incorporated in the Software falls under the scope of this EULA. Any and all other third-party software or technology that may be distributed together with Software will be subject to you explicitly accepting a license agreement with that third party. User acknowledges and agrees that he/she will not enter into a contractual relationship with Licensor regarding such third-party software or technology and User will look solely to the applicable third party and not to Licensor to enforce any rights.\n" +
                        "             \n" +
                        "            3.3 Licensor shall not be responsible to provide any support to any Software Plug-Ins or Software Compatible API.\n" +
                        "             \n" +
                        "            4. ACKNOWLEDGEMENT OF RISK BY USER\n" +
                        "             \n" +
                        "            4.1 Risk Warning! User hereby affirms that he/she understands that trading in financial instruments carries a substantial level of risk and may result in a loss of all invested capital. It may be not suitable for all investors; please ensure that you understand your investment objectives, level of experience, risk appetite and, IF NECESSARY, SEEK ADVICE FROM AN INDEPENDENT AND PROFESSIONAL FINANCIAL ADVISOR.\n" +
                        "             \n" +
                        "            4.2 User hereby affirms that he/she has investigated and understands the risk of loss associated with online trading in financial instruments. Risk of loss includes but is not limited to: (a) loss of computer connection to the internet, (b) computer hardware or software failure of any kind, (c) poor performance of any trading strategies, systems, trade plans, Software Plug-Ins, Software Compatible API or other components, (d) trade execution failures, (e) the Software's inability or failure to place protective broker stops on any position, (f) Broker disconnections, (g) failure of the Software or system to reconnect to a broker (g) errors or omissions in the Software, (h) inability of User to properly configure and use the Software for any purpose, (i) Acts of God, and (j) any other circumstance or failures not listed above that result in one or more losses. User hereby affirms that nothing in the Software or Software Plugins or Software Compatible API can reduce or remove any risk of loss mentioned herein.\n" +
                        "             \n" +
                        "            4.3 In certain cases, the protections of your money transferred for purposes of trading in financial instruments, may have impact in the event of the specific firm/company going insolvent or bankrupt. The extent to which you may recover money may be governed by specific legislation or local rules. In some jurisdictions, property/money which has been specifically identifiable as your own property/money, will be appropriated in the same manner as cash for purposes of distribution in the event of a shortfall.\n" +
                        "             \n" +
                        "            4.4 You understand that commissions, fees and other charges may be applicable by your Broker; as defined in Section 7.1 herein, and as such these charges will affect/reduce the profit (if any), or increase the loss. Before trading in financial instruments, you should make yourself aware of all charges for which you will be liable, whether such charges are at predetermined amount or variable.\n" +
                        "             \n" +
                        "            4.5 You understand that the profit or loss for transactions in foreign currency-denominated contracts will be affected by the fluctuations in currency rates when there is a need to convert from the currency denomination of the contract into another currency.\n" +
                        "             \n" +
                        "            4.6 You understand that Licensor does not guarantee access to the Software to be available at all times, or in any given location at any specific time.\n" +
                        "             \n" +
                        "            4.7 All transactions effected for your account(s) are at your sole risk and you shall be solely liable under all circumstances. Licensor will not be held responsible for any delays in transmission, delivery or execution of your request(s) due to malfunctions of communications facilities or any other causes.\n" +
                        "             \n" +
                        "            4.8 You understand that there is the risk that the financial instruments may be or become the subject to tax and/or any other applicable due amount(s) as per legislation, which will become your responsibility to carry out.\n" +
                        "             \n" +
                        "            4.9 YOU SPECIFICALLY ACKNOWLEDGE THAT THE LICENSOR SHALL NOT BE LIABLE FOR ANY TRADING LOSSES ARISING OUT OR RELATED TO YOU USING OR NOT USING OF THE SOFTWARE, AND THAT THE RISK OF HARM OR DAMAGE FROM THE FOREGOING RESTS ENTIRELY WITH YOU.\n" +
                        "             \n" +
                        "                  5. GENERAL DISCLAIMERS\n" +
                        "             \n" +
                        "            5.1 Licensor does not guarantee the accuracy, timeliness, completeness or correct sequencing of the Software or any information or content included in them or provided through them, or warrant any results from your use or reliance on the Software. The Software, Software Plug-Ins, and Software Compatible API may quickly become unreliable for various reasons including, for example only, changes in market conditions or economic circumstances. Licensor is not obligated to update any information or opinions contained in any materials of a third party or any Third Party Content, Software Plug-Ins, and Software Compatible API in the Software, and Licensor may discontinue or change any offering of Licensor at any time without notice. Without derogating from the generality of the above, Licensor is not liable to any discrepancies between information posted on any website or platform (whether or not owned by Licensor) and any information extracted from your account.\n" +
                        "             \n" +
                        "            5.2 You agree that Licensor will not be liable in any way for the termination, interruption, delay or inaccuracy of the Software, Software Plug-Ins and Software Compatible API regardless of the reason for the same and you will not have any claims against Licensor in this respect.\n" +
                        "             \n" +
                        "            5.3 Licensor will not be liable in any way to you in the event of failure of or damage or destruction to your computer, data or records or any part thereof, or for delays, losses, errors or omissions resulting from the failure or mismanagement of any communications or computer equipment or software.\n" +
                        "             \n" +
                        "            5.4 You understand that while the Internet and the World Wide Web are generally reliable, technical problems or other conditions may delay or prevent you from accessing or using the Software. Licensor shall not be liable, and you agree not to hold or seek to hold Licensor or any of its agents liable, for any technical problems, Software failures and malfunctions, communication line failures, equipment or software failures or malfunctions, Software access issues, Software capacity issues, high Internet traffic demand, security breaches and unauthorized access, any technical problems related to services or products you receive from the broker or from other third parties, any issues with trading platforms and terminals, internet service providers, other computer, software or network related problems and defects and/or any other factors outside of Licensor's exclusive control.\n" +
                        "             \n" +
                        "            5.5 Licensor does not represent, warrant or guarantee that you will be able to access or use the Software, Software Plug-Ins or the Software Compatible API at times or locations of your choosing, or that Licensor will have adequate capacity for the Software as a whole or in any geographic location. Licensor does not represent, warrant or guarantee that the Software will provide uninterrupted and error-free service and will not be liable to any down-time (whether scheduled or not).\n" +
                        "             \n" +
                        "            5.6 The risk of loss in trading in all financial instruments, including but not limited to, Forex, Binary Options, CFDs, and/or metals can be substantial. You should therefore carefully consider whether such trading is suitable for you in light of your financial condition. When trading on margin, you may sustain a total loss of the initial margin funds and any additional funds that you may deposit with your broker to establish or maintain a position in the market. Before deciding to trade and/or invest, you should carefully consider your objectives, level of experience, and risk appetite. The possibility exists that you could sustain a loss of some or all of your initial investment and therefore you should not trade or invest money that you cannot afford to lose.\n" +
                        "             \n" +
                        "            5.7 User acknowledge that certain features of the Software such as, but limited to, Northwind Trader Risk Management Bridge can still carry an exposure to risk despite the fact that they were designed to reduce risk of trading and is provided to you “AS IS”, with all faults, without warranty of any kind, without performance assurances or guarantees of any kind, and YOUR USE IS AT YOUR SOLE RISK.\n" +
                        "             \n" +
                        "            5.8 You fully understand and agree that the financial markets are subject to numerous implicit and explicit risks, none of which Licensor can control or influence. You therefore acknowledge and agree that all trading is solely at your own risk. You should be aware of all the risks associated with trading and you should seek advice from an independent and professional financial advisor before trading. You understand that there can be no guarantee that your use of the Software or the information, strategies or recommendations as displayed on plug-ins or any other Third-Party Content, Software Plug-Ins, or Software Compatible API disseminated by or on the Software will result in profits. Further, you understand that your use of the Software or the information, strategies or recommendations as displayed on any Third-Party Content, Software Plug-Ins, or Software Compatible API disseminated by or on the Software may result in substantial losses.\n" +
                        "             \n" +
                        "            5.9 Licensor is not a registered broker-dealer or an investment advisor. The Software do not constitute and do not include any personal investment advice, which of necessity must be tailored to your particular means and needs. All recommendations and/or strategies provided on Third Party Content, Software Plug-Ins and Software Compatible API are publicly available and provide specific predictions based on proprietary software. The Software and any strategies and/or recommendations posted on it as Third-Party Content, Software Plug-Ins and Software Compatible API are for informational purposes only and are provided without warranty of any kind, on a strictly \"as is\" and \"as available\" basis.\n" +
                        "             \n" +
                        "            5.10 Licensor does not guarantee to provide any support or maintenance services of any kind. You acknowledge that you are solely responsible for your own investment, purchase or trading decisions, that the Software are only one tool amongst many that you should use in making your investment, purchase or trading decisions and that Licensor will not be responsible for any decision made or action taken based on information strategies or recommendations as displayed on Third Party Content, Software Plug-Ins or Software Compatible API provided by or disseminated through the Software. Licensor do not and cannot guarantee that adherence to using the Software will generate you profits. Licensor do not and cannot take responsibility for any losses to your accounts. You must trade and take sole responsibility to evaluate all information, strategies or recommendations as displayed Third Party Content, Software Plug-Ins and Software Compatible API provided by the Software and use them at your own risk.\n" +
                        "             \n" +
                        "            5.11 From time to time, acting reasonably, Licensor shall have the right to add to, modify, or remove any component or feature of the Software without liability under this EULA. Licensor, in its sole discretion, shall use reasonable endeavors to replace any component of the Software with an equivalent where it deems practicable. User shall accept such modifications as part of this EULA.\n" +
                        "             \n" +
                        "            6. DISCLAIMER OF WARRANTIES\n" +
                        "             \n" +
                        "            6.1 TO THE FULLEST EXTENT PERMISSIBLE UNDER APPLICABLE LAW, THE SOFTWARE IS PROVIDED TO YOU “AS IS,” WITH ALL FAULTS, WITHOUT WARRANTY OF ANY KIND, WITHOUT PERFORMANCE ASSURANCES OR GUARANTEES OF ANY KIND, AND YOUR USE IS AT YOUR SOLE RISK. THE ENTIRE RISK OF SATISFACTORY QUALITY AND PERFORMANCE RESIDES WITH YOU. LICENSOR DOES NOT MAKE, AND HEREBY DISCLAIM, ANY AND ALL EXPRESS, IMPLIED OR STATUTORY WARRANTIES, INCLUDING IMPLIED WARRANTIES OF CONDITION, UNINTERRUPTED USE, MERCHANTABILITY, SATISFACTORY QUALITY, FITNESS FOR A PARTICULAR PURPOSE, NONINFRINGEMENT OF THIRD PARTY RIGHTS, AND WARRANTIES (IF ANY) ARISING FROM A COURSE OF DEALING, USAGE, OR TRADE PRACTICE. LICENSOR DOES NOT WARRANT AGAINST INTERFERENCE WITH YOUR ENJOYMENT OF THE SOFTWARE; THAT THE SOFTWARE WILL MEET YOUR REQUIREMENTS; THAT OPERATION OF THE SOFTWARE WILL BE UNINTERRUPTED OR ERROR-FREE, OR THAT THE SOFTWARE WILL BE INTEROPERATE OR THAT THE SOFTWARE WILL BE COMPATIBLE WITH THIRD PARTY SOFTWARE OR THAT ANY ERRORS IN THE SOFTWARE WILL BE CORRECTED. NO ORAL OR WRITTEN ADVICE PROVIDED BY LICENSOR OR ANY AUTHORIZED REPRESENTATIVE SHALL CREATE A WARRANTY.\n" +
                        "             \n" +
                        "            7. RELATION TO BROKERS\n" +
                        "             \n" +
                        "            7.1 A Broker is an individual or entity that User may have a contractual relationship with to trade in the products and financial instruments the Broker offers at his/her system, with either OTC or STP model, and that the Broker decides. The Software provided by Licensor without any Feed or Liquidity Providers. Both the Feed and Liquidity Providers are defined and configured based on the Broker’s specific setup at his/her sole responsibility. The entire agreement that governs the relationship between Northwind Labs Co and any Broker licensed by Licensor to sublicense the Software is available at <http://eula.example/termsandconditions.pdf>. User hereby acknowledges that he/she understands that the relationship between the Broker and Licensor is that of a Software Licensor/Software Licensee relationship only.\n" +
                        "            7.2 User hereby acknowledges that the Licensor and your Broker are separate legal entities. There is no partnership or agency relationship between the Licensor and your Broker. User hereby acknowledges and understands that Broker shall not represent that he/she has any authority to assume or create any obligation, express or implied, on behalf of the Licensor, nor to represent the Licensor as agent, employee, franchisee, or in any other capacity. Both Broker and User hereby acknowledge and agree that the Licensor is allowed to answer transparently any inquiry about Broker and/or User made by any governmental or regulatory authority within the circumstances of this EULA.\n" +
                        "             \n" +
                        "            7.3 Licensor shall not be liable for any actions or statements made by the Broker to the User.\n" +
                        "             \n" +
                        "            7.4 You are solely responsible for being in full compliance with any terms and conditions, agreements, policies and guidelines imposed on you and your account by the broker providing you a trading account and any trading services. You are solely responsible for ensuring that you alone control access to your Broker account and to ensure that no other person is granted access to trading in your account. In any case, you alone remain fully liable for any and all positions traded on your broker account. When subscribing to a product or service offered by the Broker, the User must follow all the technical requirements in order to use the Software.\n" +
                        "             \n" +
                        "            7.5 Licensor shall not be responsible for any damage or expense incurred by you as a result of issues related to your engagement with the Broker, including, without limitations, in case your account is suspended, blocked, closed, terminated, etc. or in case of any errors, unauthorized transactions or other trading related issues, lack of sufficient funds, software or hardware problems, etc. including if as a result of which the Software cannot be used, are not functional or are not performing according to their specifications.\n" +
                        "             \n" +
                        "            7.6 Licensor shall not be involved in any dispute between you and your Broker and shall have no liability in this respect. You shall fully indemnify Licensor for any damage, loss or expenses incurred by Licensor in connection with the above.\n" +
                        "             \n" +
                        "            7.7 Furthermore, Northwind Labs Co does not approve or endorse the Broker or any of its programs. Any information, advice, views and opinions provided through Broker are expressly attributed to the Broker and/or the speaker, and do not necessarily reflect the views or opinions of Northwind Labs Co or its affiliates.\n" +
                        "             \n" +
                        "            7.8 Licensor's Software can be accessed through various brokerage services using different platforms and other software tools with different characteristics and technical definitions. Licensor shall not be liable to any problems or other issues resulting from the above, including without limitations, with respect to different trade instruments names (symbols), different spreads, lots, etc. You should consult your Broker with respect to any such issues and make sure you take such issues into consideration in making your trading decisions.\n" +
                        "             \n" +
                        "            8. LIMITATION ON LIABILITY\n" +
                        "             \n" +
                        "            8.1 It is hereby clarified that the Licensor, its managers, employees, shareholders and any entity on its behalf, acting on the Software, do not claim to advise any person with regards to whether or not the purchase, sale, holding or investment in any or all financial instruments is worthwhile. Therefore, the information appearing on the Software, it’s notices, its feed,  data, plug-ins or other materials appearing therein, including but not limited to Third Party Content, Software Plug-Ins or Software Compatible API shall not be viewed as a recommendation or opinion on the subject, and any person making a decision based on information appearing on the Software is doing so at his/her own risk. The User proclaims that he/she is aware that nothing in the Software can replace advice which takes into account his/her person information and needs and/or any other person’s, and that investment in foreign currency can lead to tremendous losses. The Licensor, its managers, employees, and anyone acting on its behalf or through Third Party Content, Software Plug-Ins or Software Compatible API on its Software, may have personal interest in any subject contained on the Third Party Content, Software Plug-Ins or Software Compatible API available on its Software and it is possible that they own foreign currency and/or options with respect to foreign currency.\n" +
                        "             \n" +
                        "            8.2 It is the User’s responsibility to verify that performance of the transactions and use of the Software does not negate any law or rule which apply to him, and to fulfill any legal obligation effective with respect to him/her and resulting from the use of the Software, and shall not make any use of the Software which is against any law.\n" +
                        "            8.3 The User is solely responsible for all transactions performed in his account, including all deposit and withdrawal transactions and is responsible for the safekeeping of his account password. The User shall be solely responsible for any harm caused as a result of an action or non-action by the User which will lead to inappropriate or unwanted behavior in his/her account.\n" +
                        "            8.4 It is further clarified that the directors in the Licensor, its employees and agents, are not responsible to any event of damage and/or expense caused to the User, including without limitation loss of profit and/or any other damage, direct or indirect, and/or circumstantial in connection with the performance of transactions over the Software, and the User proclaims that he/she is personally responsible to any risk caused thereto through the use of the Software.\n" +
                        "            8.5 Nothing in this Clause 8.5 excludes or limits the liability of Licensor for:\n" +
                        "            8.5.1 fraud or fraudulent misrepresentation;\n" +
                        "            8.5.2 death or personal injury caused by Licensor's (or its employees’, agents’ or sub-contractors’) negligence; or\n" +
                        "            8.5.3 any matter for which it is not permitted by law to exclude or limit, or to attempt to exclude or limit, its liability.\n" +
                        "            Without prejudice to clauses 8.5.1 to 8.5.3 (inclusive), the following provisions set out the entire financial liability of Licensor (including any liability for the acts or omissions of its employees, agents and subcontractors) arising out of or in connection with this EULA, whether in contract, tort, misrepresentation, under statute or otherwise, howsoever caused including (without limitation) by negligence and also including (without limitation) any liability arising from a breach of, or a failure to perform or defect or delay in performance of, any of Licensor’s obligations under this EULA.\n" +
                        "             \n" +
                        "            8.6 Licensor shall not be liable for any loss or damage caused to the User except to the extent that such loss or damage is caused by the negligent acts or negligent omissions of or a breach of any contractual duty by Licensor, its employees, agents or sub-contractors in performing its obligations under this EULA and in such event Licensor’s maximum aggregate liability arising out of or in connection with this EULA, whether in contract, tort, misrepresentation, under statute or otherwise, howsoever caused including (without limitation) by negligence and also including (without limitation) any liability arising from a breach of, or a failure to perform or defect or delay in performance of, any of Licensor’s obligations under this EULA, shall be limited to $1000 (one thousand dollars).\n" +
                        "             \n" +
                        "            8.7 Subject to Clause 8.5 and 8.6, Licensor shall not be liable to the other parties for any:\n" +
                        "            8.7.1 indirect, consequential and/or special loss or damage;\n" +
                        "            8.7.2 loss of profit (direct or indirect);\n" +
                        "            8.7.3 loss of revenue, loss of production or loss of business (in each case whether direct or indirect);\n" +
                        "            8.7.4 loss of goodwill, loss of reputation, or loss of opportunity (in each case whether direct or indirect);\n" +
                        "            8.7.5 loss of anticipated saving or loss of margin (in each case whether direct or indirect);\n" +
                        "            8.7.6 wasted management, operational or other time (in each case whether direct or indirect); and/or\n" +
                        "            8.7.7 liability of any of the other parties to third parties (whether direct or indirect),\n" +
                        "            arising out of or in connection with this EULA, whether in contract, tort, misrepresentation, under statute or otherwise, howsoever caused including (without limitation) by negligence and also including (without limitation) any liability arising from a breach of, or a failure to perform or defect or delay in performance of, any of Licensor’s obligations under this EULA.\n" +
                        "             \n" +
                        "            8.8 Licensor shall not be liable in any way to the User for acting in accordance with the terms of this EULA and specifically (without limitation) for acting upon any notice, written request, waiver, consent, receipt, statutory declaration or any other document furnished to it pursuant to and in accordance with this EULA.\n" +
                        "            8.9 Licensor shall not be required to make any investigation into, and shall be entitled in good faith without incurring any liability to the User assume (without requesting evidence thereof) the validity, authenticity, veracity and due and authorized execution of any documents, written requests, waivers, consents, receipts, statutory declarations or notices received by it in respect of this EULA.\n" +
                        "             \n" +
                        "            8.10 Consequential Damages Waiver. Licensor shall not have any liability for incidental, consequential, indirect, special or punitive damages or liabilities of any kind or for loss of revenue, loss of business or other financial loss arising out of or in connection with this EULA, regardless of the form of the action, whether in contract, tort (including negligence), strict product liability or otherwise, even if any representative of a party hereto has been advised of the possibility of such damages and even if any limited remedy specified in this EULA is deemed to have failed its essential purpose.\n" +
                        "             \n" +
                        "            8.11 Limitation of Liability is a material term of this EULA. User agrees that the provisions in this EULA that limit liability are essential terms of this EULA. The foregoing limitations of liability apply even if any remedies described in this EULA fail in their essential purpose.  \n" +
                        "            9. INTELLECTUAL PROPERTY\n" +
                        "            9.1 You agree that Northwind Labs Co and its affiliated entities and/or its licensor(s), as applicable, own all right, title and interest in and to the Software, including, without limitations, to any intellectual property rights in the above and including any inventions, ideas, know how, patents and patent applications, software (whether object code or source code), copyrights, trade secrets, databases, algorithms, robots, trading signals, strategies, recommendations, processes, plans, data, information and any related documentation and including to any enhancements, developments and improvements to the above.\n" +
                        "             \n" +
                        "            9.2 All rights to any trade names, trademarks, service marks, logos, domain names, and other distinctive brand features of Northwind Trading Platform and Northwind Labs Co (\"Marks\") presented or included in the Software are the property of their respective owners or license holders, as applicable. Except as otherwise provided in this EULA, Licensor does not grant to you any right, title or interest (including, but not limited to, any implied licenses) in or to such materials or rights and nothing in this EULA gives you a right to use any Marks.\n" +
                        "             \n" +
                        "            10. USER’S REPRESENTATIONS & WARRANTIES\n" +
                        "             \n" +
                        "            10.1 User hereby represents and warrants that: (a) if User is a natural person, User is of sound mind, legal age and legal competence (b) if User is not a natural person, 1. User is duly organized and validly existing under the applicable laws of the jurisdiction of its organization; 2. Performance of all obligations contemplated under this EULA and all other transactions contemplated hereunder have been duly authorized by User; and 3. Each person performing all other transactions contemplated hereunder on behalf of the User, has been duly authorized by User to do so; and, (c) User hereby warrants that regardless of any subsequent determination to the contrary, User is suitable to trade OTC; and, (d) User is not now an employee of any exchange, any corporation in which any exchange owns a majority of the capital stock, any member of any exchange and/or firm registered on any exchange, or any bank, trust, or insurance company, and in the event that User becomes so employed, User will promptly notify us, (e) User has read and understands the provisions contained in this EULA, including, without limitation, Licensor’s Risk Disclosure Statement, ISV, and Privacy Statement; and (f) User will review this EULA; and (g) User agrees that in effecting any transaction he/she is deemed to represent that he/she has read and understands this EULA as in effect at the time of such transaction; and (h) User agrees to, and shall at all times comply with all applicable laws, statutes and regulations and User hereby declares that the installation and use of the Software and all other transactions contemplated hereunder, and performance of all of User’s rights and obligations contemplated under this EULA and any other transaction contemplated hereunder, will not violate any statute, rule, regulation, ordinance, charter, by-law or policy applicable to User (k) User shall promptly inform Licensor of ay breaches or potential breaches by User of any term of this EULA. USER MAY NOT USE THE SOFTWARE FOR ANY ILLEGAL ACTIVITY.\n" +
                        "             \n" +
                        "            10.2 Licensor shall not be responsible for verifying and/or checking that User actually have such knowledge and/or experience, nor shall Licensor be responsible for any damage and/or loss incurred by User as a result of insufficient knowledge or experience.\n" +
                        "             \n" +
                        "            10.3 User hereby acknowledges that it is his/her responsibility to maintain in proper order the appropriate computer hardware, operating system, sufficient back up means, appropriate virus protection/security checks and pay any relevant third-party software programs to prevent damages and/or unauthorized access to his/her account on the Software.\n" +
                        "             \n" +
                        "            10.4 User hereby agrees to only use the Software and Software Compatible API for lawful purposes and on the terms agreed upon in this EULA. User hereby represents and warrants that he/she, and his/her Broker would be at all times when using the Software and Software Compatible API in full compliance with all applicable anti-money laundering laws and anti-terrorism laws. The Software shall not to be used where it is illegal to use, and Licensor reserves the right to refuse or cancel services to anyone at Licensor’s sole discretion. The Software does not constitute, and may not be used for the purposes of, an offer and/or solicitation to anyone in any jurisdiction in which such offer and/or solicitation is not authorized, and/or to any person to whom it is unlawful to make such an offer and/or solicitation.\n" +
                        "             \n" +
                        "            11 INDEMNITY\n" +
                        "             \n" +
                        "            11.1 In return for the Grant of License as provided herein to install and use the Software, User accepts all risk of loss as a result of such use or operation of the Software, Software Plug-Ins, and Software Compatible API and agrees to indemnify and hold harmless the Licensor, its directors, its officers, employees, heirs or assigns against any and all losses suffered as a result of the use or operation of the Software, Software Plug-Ins, and Software Compatible API . User agrees not to transfer, sell, or provide Software to any other individual or entity, or trade another individual's or entity's brokerage account or currency trading account using the Software, unless said individual or entity has agreed to be bound by the terms of this EULA. \n" +
                        "             \n" +
                        "            11.2 USER HEREBY AGREES THAT LICENSOR SHALL NOT BE LIABLE TO USER, HIS/HER HEIRS, SUCCESSORS OR ASSIGNS, FOR ANY DAMAGES WHATSOEVER, UNDER ANY LEGAL THEORY WHATSOEVER, WHICH DAMAGES MAY ARISE OUT OF, OR IN ANY WAY RELATE TO, THE USE OF THE SOFTWARE.\n" +
                        "             \n" +
                        "            12. TERM & TERMINATION\n" +
                        "             \n" +
                        "            12.1 The term of this EULA and the license granted to you will shall remain in effect in perpetuity, for so long as User, his/her heirs or assigns operate a version of the Software, or until it is terminated as provided in this Section. Without prejudice to any other rights Licensor may have, the license granted under this EULA will terminate automatically in the event you violate any provision of this EULA or if you terminate your relationship with Licensor by un-installing the Software. In the event of termination, for any reason, you shall delete the Software from your computer and/or devices and either destroy any tangible media containing the Software or return it to Northwind Labs Co, You understand that Licensor may discontinue technical and customer support for this Software at any time without any recourse by you.\n" +
                        "             \n" +
                        "            13. GOVERNING LAW & JURISDICTION\n" +
                        "             \n" +
                        "            13.1 This EULA is governed by the laws of the Hashemite Kingdom of Jordan, without reference to its principles of conflicts of laws. You expressly agree that exclusive jurisdiction and venue for any claim or dispute with the Licensor relating in any way to Your use of the Software resides in the Courts of Amman, Jordan. You hereby irrevocably consent to the personal and exclusive jurisdiction and venue of these Courts.\n" +
                        "             \n" +
                        "            14. RIGHT TO COMPEL ARBITRATION\n" +
                        "             \n" +
                        "            14.1 YOU AGREE TO PROCEED WITH ARBITRATION SHOULD LICENSOR ELECT TO PROCEED IN SUCH MANNER; HOWEVER, YOU DO NOT HAVE THE SAME OR SIMILAR RIGHT TO COMPEL ARBITRATION. IF YOU FILE A CLAIM IN ANY COURT OF LAW, OR IF YOU AND LICENSOR HAVE A DISPUTE AND NO CLAIM HAS YET BEEN FILED, IN EITHER CASE LICENSOR HAS THE ABSOLUTE RIGHT, SOLELY IN ITS DISCRETION, TO COMPEL THAT DISPUTE TO BE HEARD AND RESOLVED BY BINDING ARBITRATION. HOWEVER, IF LICENSOR DECIDES TO FILE A CLAIM, YOU HAVE NO CORRESPONDING RIGHT TO COMPEL ARBITRATION. ANY SUCH ARBITRATION BETWEEN YOU AND US WILL BE HANDLED AND CONDUCTED BY AND PURSUANT TO THE RULES AND PROCEDURES OF THE JORDAN INTERNATIONAL ARBITRATION CENTER (“DIAC”) USING A THREE MEMBER ARBITRATION PANEL WITH YOU AND WE EACH CHOOSING ONE ARBITRATOR AND THE TWO CHOSEN SELECTING THE THIRD. THE DECISION OF THE ARBITRATORS WILL BE FINAL AND UNAPPEALABLE AND MAY BE ENTERED AS A JUDGMENT IN ANY APPROPRIATE COURT OF LAW. TO THE EXTENT ANY PROVISIONS OF THIS AGREEMENT ARE INCONSISTENT WITH DIAC RULES OR PROCEDURES, SUCH PROVISIONS SHALL PREVAIL TO THE MAXIMUM EXTENT DIAC RULES AND PROCEDURES PERMIT THE PARTIES TO STIPULATE AND OTHERWISE AGREE TO SUCH MATTERS BY CONTRACT\n" +
                        "             \n" +
                        "            15. GENERAL\n" +
                        "             \n" +
                        "            15.1 You acknowledge and agree that each provision of this EULA that provides for a disclaimer of warranties or an exclusion or limitation of damages represents an express allocation of risk, and is an integral part of this EULA.\n" +
                        "            15.2 Amendment. Licensor shall have the right, at any time and without prior written notice to or consent from User, to add to or modify the terms of this EULA, simply by delivering such amended terms to User by e-mail at the address provided to Licensor by User or by requiring the User to accept an updated EULA upon accessing the Software. User's access to or use of the Software after the date such amended terms are delivered to User shall be deemed to constitute acceptance of such amended terms.\n" +
                        "            15.3 Waiver. No waiver of any term, provision or condition of this EULA, whether by conduct or otherwise, in any one or more instances, shall be deemed to be, or shall constitute, a waiver of any other term, provision or condition hereof, whether or not similar, nor shall such waiver constitute a continuing waiver of any such term, provision or condition hereof. No waiver shall be binding unless executed in writing by the party making the waiver.\n" +
                        "            15.4 Severability. If any provision of this EULA is determined to be illegal or unenforceable, then such provision shall be enforced to the maximum extent possible and the other provisions shall remain fully effective and enforceable.\n" +
                        "            15.5 Force Majeure. If the performance of any part of this EULA by either party is prevented, hindered, delayed or otherwise made impracticable by causes beyond the reasonable control of either party, that party shall be excused from such performance to the extent that it is prevented, hindered or delayed by such causes.\n" +
                        "            15.6 Language. It is the express wish of the parties that this Agreement and related Schedules be drawn up in the English language. \n" +
                        "            15.7 Entire Agreement. This EULA constitutes the complete and exclusive statement of the agreement between the parties with respect to the Software and supersedes any and all prior or contemporaneous communications, representations, statements and understandings, whether oral or written, between the parties concerning the Software."
            // Accepting with the agree box ticked records the accepted state before dismissing and
            // tells the server (onTermsAgreeClicked). Any later call to this method then sees
            // isTermsAccepted and does not show the dialog again.
            dialogTermsBinding.btnAccept.setOnClickListener { onTermsAgreeClicked(dialogTermsBinding, alertDialog, it) }
            // Declining dismisses the dialog and clears the flag before logOut() runs. Whatever
            // logOut() does then happens with no terms dialog on screen.
            dialogTermsBinding.btnDecline.setOnClickListener { onTermsCancelClicked(alertDialog, it) }
            // Back while the dialog is up counts as declining: the dialog closes and the user is
            // logged out. Returning true for every key consumes them all, so no key reaches the
            // dialog's default handling.
            alertDialog.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss()
                    acceptTermsShowed = false

                    logOut()
                }
                true
            }


            // The flag is set right after show, so the guard at the top blocks repeat calls while
            // this dialog is open.
            alertDialog.show()
            acceptTermsShowed = true
        }
    }

    //region == Functions declaration List ==

    private fun onTermsAgreeClicked(dialogBinding: DialogAcceptTermsBinding, d: AlertDialog, view: View){
        // An unticked agree box only shows the check_agree_terms toast, and the dialog stays open.
        if(dialogBinding.chbAgree.isChecked){
            AppManager.getInstance().setTermsAccepted()
            d.dismiss()
            acceptTermsShowed = false
            acceptTermsRequest()
        }else{
            Toast.makeText(this@MainActivity, getString(R.string.check_agree_terms), Toast.LENGTH_SHORT).show()
        }

    }

    private fun onTermsCancelClicked(d: AlertDialog, view: View){
        d.dismiss()
        acceptTermsShowed = false
        logOut()
    }

    private fun onTermsBackKey(dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean{
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Toast.makeText(this@MainActivity, getString(R.string.accept_terms), Toast.LENGTH_SHORT).show()
        }
        return true
    }

    private fun showForceChangePwAlert(){
        // A forced password change is announced only when no terms dialog is up. The title is the
        // stored server name, or "Demo Server" when none is stored. OK opens
        // ChangePasswordActivity. The dialog can still be cancelled with back by default, which
        // closes it without opening that screen.
        if(AppManager.getInstance().forceChangePw){
            if(!acceptTermsShowed) {
                val message = getString(R.string.force_change_pw)
                AlertDialog.Builder(this)
                        .setTitle(ATraderApp.prefs.pull(Constants.SELECTED_SERVER_NAME, "Demo Server"))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            startActivity(Intent(this, ChangePasswordActivity::class.java))
                        }
                        .show()
            }
        }
    }

    private fun acceptTermsRequest() {
        // Tells the server that the terms were accepted. Only 200 and 201 count as success. A
        // non-empty message is then shown as a toast, with any "failed to connect to" text, in any
        // case, replaced by a local string, and the accepted flags are set again. Other codes show
        // the error body, and transport failures show the throwable. On Android, Retrofit delivers
        // these callbacks on the main thread, which the toasts and the HUD calls require.
        showProgressHUD()
        val call = RetrofitClient.getApiInterface().acceptTerms()

        call.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                hideProgressHUD()
                val code = response.code()
                if (code == 200 || code == 201) {
                    val result = response.body()
                    if (result != null) {
                        var message = result.message
                        if (message.isNotEmpty()) {
                            if (message.contains("failed to connect to", true)) {
                                message = ATraderApp.appContext.getString(R.string.failed_connect_server)
                            }
                            Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                            AppManager.getInstance().termsAccepted = true
                            acceptTermsShowed = false
                        }
                    }
                } else {
                    AppManager.getInstance().showError(response.errorBody()?.string())
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                hideProgressHUD()
                AppManager.getInstance().showError(t.toString())
            }
        })
    }

    fun drawerLockClosed(isLocked: Boolean) {
        // true hides the drawer icon, locks the drawer shut and makes the toolbar navigation
        // button go back to the catalogue and unlock. false brings the drawer icon back and
        // unlocks. The toggle calls the navigation listener only while its indicator is off, so
        // the listener does not need to be removed when unlocking.
        if (isLocked) {
            actionBarDrawerToggle.isDrawerIndicatorEnabled = false
            binding.slider.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            actionBarDrawerToggle.setToolbarNavigationClickListener {
                switchToEsouk()
                actionBarDrawerToggle.isDrawerIndicatorEnabled = true
                binding.slider.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
        } else {
            actionBarDrawerToggle.isDrawerIndicatorEnabled = true
            binding.slider.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    private fun showBiometricAlert() {
        // The title is the stored server name. Yes starts enrolment through showBiometricPrompt.
        // No only stores IS_FIRST_RUN as false.
        AlertDialog.Builder(this)
                .setTitle(ATraderApp.prefs.pull(Constants.SELECTED_SERVER_NAME, "Demo Server"))
                .setMessage(getString(R.string.biometric_confirm_content))
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    showBiometricPrompt()
                }
                .setNegativeButton(android.R.string.no) { _, _ ->
                    ATraderApp.prefs.push(Constants.IS_FIRST_RUN, false)
                }
                .show()
    }

    private fun showRatingDialog() {
        // The first launch only records the install time. On later launches, once 7 whole days
        // have passed since then, a rating dialog titled with the stored server name is shown. For
        // example, 6 days and 23 hours count as 6, and no dialog appears. Before that test, the
        // first later launch calls enableRating once, which RATED_BEFORE tracks.
        val installedDate = ATraderApp.prefs.pull(Constants.INSTALLED_DATE, 0L)
        val currentDate = Date(System.currentTimeMillis())
        if (installedDate == 0L) {
            ATraderApp.prefs.push(Constants.INSTALLED_DATE, currentDate.time)
        } else {
            if (!ATraderApp.prefs.pull(Constants.RATED_BEFORE, false)) {
                enableRating()
                ATraderApp.prefs.push(Constants.RATED_BEFORE, true)
            }
            val installed = Date(installedDate)
            val diff = Calendar.getInstance().timeInMillis - installed.time
            // diff is a Long, so dividing by the milliseconds in a day already truncates to whole
            // days, and floor keeps that value.
            if (Math.floor((diff / (1000 * 60 * 60 * 24)).toDouble()) >= 7) {
                val serverName = ATraderApp.prefs.pull(Constants.SELECTED_SERVER_NAME, "Trading Platform")
                val fiveStarsDialog = FiveStarsDialog(this, "feedback@vendor.example")
                fiveStarsDialog.setRateText("Tap a star to rate it on the store.").setTitle("Enjoying $serverName?")
                        .setForceMode(false)
                        .setUpperBound(4)
                        .setNegativeReviewListener(RatingNegativeReviewListener(serverName, this))
                        .setReviewListener(EmptyReviewListener())
                        .showAfter(0)
            }
        }
    }

    private fun enableRating() {
        // Sets a "disabled" boolean to false in the SharedPreferences file named after the
        // package. The core-ktx edit extension applies the change asynchronously by default.
        val name = packageName
        val sharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)
        sharedPreferences.edit {
            putBoolean("disabled", false)
        }
    }

    private fun showAfterLoginAlert() {
        // Shows the server's after-login message when one is stored. An empty string means there
        // is none.
        val afterLoginMsg = ATraderApp.prefs.pull(Constants.SELECTED_SERVER_AfterLoginMessage, "")
        if(afterLoginMsg.isNotEmpty()){
            AlertDialog.Builder(this)
                    .setTitle(ATraderApp.prefs.pull(Constants.SELECTED_SERVER_NAME, "Demo Server"))
                    .setMessage(afterLoginMsg)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .show()
        }
    }

    private fun showBiometricPrompt() {
        // Creates the CryptographyManager kept in the field and gets an encryption cipher for the
        // key named by secret_key_name. It passes that cipher to the prompt as a CryptoObject, so
        // the authentication result carries it. Both callback objects receive this activity.
        val secretKeyName = getString(R.string.secret_key_name)
        cryptographyManager = CryptographyManager()
        val cipher = cryptographyManager.getInitializedCipherForEncryption(secretKeyName)
        val activity = this@MainActivity
        val biometricPrompt = BiometricPromptUtils.createBiometricPrompt(activity, BiometricAuthFailedCallback(this), BiometricResultCallback(this))
        val promptInfo = BiometricPromptUtils.createPromptInfo(activity)
        biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * error occurred; notify the user that the user's password
     * has not been saved.
     *
     * @param errorString message detailing the nature of the authentication failure
     */
    internal fun authFailed(errorString: String?) {
        Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show()
        // Biometric login is switched off on any failure. performLogin's automatic login, which
        // needs this flag to be false, becomes possible again.
        ATraderApp.prefs.push(Constants.IS_BIOMETRIC_ENABLED, false)
    }

    /**
     * If the fingerprint was validated successfully, encrypts the stored
     * password and persists the ciphertext.
     *
     * @param authResult the token for authorizing the use of the CryptoObject
     *                   used to create BiometricPrompt in previous step
     */
    internal fun encryptAndStorePassword(authResult: BiometricPrompt.AuthenticationResult) {
        // Turning the flag on also stops performLogin's automatic login, which requires the flag
        // to be false.
        ATraderApp.prefs.push(Constants.IS_BIOMETRIC_ENABLED, true)
        val cipher = authResult.cryptoObject?.cipher
        val plaintext = ATraderApp.prefs.pull(Constants.PASSWORD, "")
        if (cipher != null) {
            // The stored password is encrypted with the cipher from the result and saved under
            // CIPHERTEXT_WRAPPER in the SHARED_PREFS_FILENAME preferences file.
            val ciphertextWrapper = cryptographyManager.encryptData(plaintext, cipher)
            cryptographyManager.persistCiphertextWrapperToSharedPrefs(
                    ciphertextWrapper,
                    applicationContext,
                    Constants.SHARED_PREFS_FILENAME,
                    Context.MODE_PRIVATE,
                    Constants.CIPHERTEXT_WRAPPER)
        }
    }

    /**
     * While an action mode is open, the status bar takes the theme's primary dark colour, falling
     * back to the colorPrimaryDark resource. It turns transparent again when the mode ends. It
     * adds no actions of its own: prepare and click both return false.
     */
    inner class ActionBarCallBack : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Window.statusBarColor exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= 21) {
                window.statusBarColor = this@MainActivity.getThemeColor(R.attr.colorPrimaryDark, ContextCompat.getColor(this@MainActivity, R.color.colorPrimaryDark))
            }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            if (Build.VERSION.SDK_INT >= 21) {
                window.statusBarColor = Color.TRANSPARENT
            }
        }

        // Resolves a color theme attribute, falling back to def when it is not set
        private fun Context.getThemeColor(attr: Int, def: Int = 0): Int {
            val value = TypedValue()
            // resolveAttribute follows references here. A colour resource yields a resourceId,
            // which is read through the theme. A literal colour has resourceId 0, and its value is
            // in data.
            return if (theme.resolveAttribute(attr, value, true)) {
                if (value.resourceId != 0) {
                    ResourcesCompat.getColor(resources, value.resourceId, theme)
                } else {
                    value.data
                }
            } else {
                def
            }
        }
    }
    //endregion
}
