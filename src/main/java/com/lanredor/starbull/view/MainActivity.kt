package com.lanredor.starbull.view

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.biometric.BiometricManager
import androidx.fragment.app.Fragment
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.model.User
import com.lanredor.starbull.data.repository.MailRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.databinding.AccountSummaryBinding
import com.lanredor.starbull.databinding.ActivityMainBinding
import com.lanredor.starbull.utils.ConnectionType
import com.lanredor.starbull.utils.CryptographyManager
import com.lanredor.starbull.utils.InAppUpdate
import com.lanredor.starbull.utils.NetworkMonitorUtil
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
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.descriptionText
import com.mikepenz.materialdrawer.model.interfaces.iconRes
import com.mikepenz.materialdrawer.model.interfaces.nameText
import java.util.Observer
import java.util.Timer

@SuppressLint("NonConstantResourceId")
class MainActivity : BaseActivity(), View.OnClickListener, Observer {
    lateinit var binding: ActivityMainBinding
    private lateinit var summaryBinding: AccountSummaryBinding
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle

    // Toolbar Actions
    private var sortNameItem: MenuItem? = null
    private var sortTimeItem: MenuItem? = null
    private var addMenuItem: MenuItem? = null
    private var writeMailItem: MenuItem? = null
    private var filterItem: MenuItem? = null
    private var menuFavor: MenuItem? = null
    private var menuEdit: MenuItem? = null
    private var menuAdd: MenuItem? = null
    private var cartItem: MenuItem? = null
    private var mMenuOptions: Menu? = null
    private var acceptTermsShowed = false
    private var cryptographyManager: CryptographyManager? = null
    private var numberOfBackPresses = 0
    var toolBarText: TextView? = null
    var isInBackground = false

    lateinit var mMenu: Menu
    var disconTimer = Timer()
    private var connectionType: ConnectionType = ConnectionType.NotAvailable

    lateinit var drawerManager: DrawerManager

    lateinit var badge: BadgeDrawable

    private lateinit var fadeinAnim: Animation

    // Fragments
    private val mQuotesFragment = QuotesFragment.newInstance()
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
    private var currentFragment: Fragment? = null
    var selectedPosition: Long = 1

    // In App Update
    private lateinit var inAppUpdate: InAppUpdate

    private val networkMonitor = NetworkMonitorUtil(this)

    /**
     * A refresh of the account summary also refreshes which toolbar menu items are visible.
     */
    private val getFSObserver = Observer { _, _ ->
        fillAccountSummary()
        setMenuItemsVisible()
    }
    private val getAccountsObserver = Observer { _, _ -> fillSideMenuAccountList() }

    /**
     * When selectedPosition is 12, neither the snack bar nor the mail badge is updated. Otherwise
     * the badge is refreshed even when there is no new mail.
     */
    private val updateMailObserver = Observer { _, o ->
        if (selectedPosition == 12L) return@Observer
        // The observed value o is shown through its toString() in the notification text.
        val msg = ATraderApp.appContext.getString(R.string.new_mail_notification, o.toString())
        if (MailRepository.isNewMail) {
            showSnackBarWithAction(msg, "switch_to_mail")
        }
        drawerManager.updateMailBadge(MailRepository.getUnReadMails())
    }

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Activity modes are applied before super.onCreate so they are in place before the base
        // class and the layout are set up.
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        summaryBinding = binding.summaryInclude
        setContentView(binding.root)
        fadeinAnim = AnimationUtils.loadAnimation(this, R.anim.fadein)

        toolBarText = binding.toolbarTitle
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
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
                if (isAvailable) {
                    when (type) {
                        ConnectionType.Wifi -> {
                            Log.i("NETWORK_MONITOR_STATUS", "Wifi Connection")
                            // Moving from cellular to Wi-Fi ends the session. connectionType is
                            // left as Cellular when returning here.
                            if (connectionType == ConnectionType.Cellular) {
                                logOut()
                                return@runOnUiThread
                            }
                            connectionType = ConnectionType.Wifi
                        }
                        // The first Wi-Fi or Cellular event after NotAvailable only records the
                        // type. A later switch to the other type triggers logOut.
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
                    Log.i("NETWORK_MONITOR_STATUS", "No Connection")
                    // Resetting to NotAvailable means the next Wi-Fi or Cellular event counts as a
                    // first connection, not a switch.
                    connectionType = ConnectionType.NotAvailable
                    logOut()
                }
            }
        }

        val slider = binding.slider
        drawerManager = DrawerManager(slider, savedInstanceState, this)
        drawerManager.setDrawer()
        setBottomNav()

        // The container starts with the quotes fragment. currentFragment must name whatever
        // fragment is currently in the container.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, mQuotesFragment)
            .commit()
        currentFragment = mQuotesFragment
        binding.ivSummaryIcon.setOnClickListener(this)
        binding.llSummary.setOnClickListener(this)
        // Set after setBottomNav so the bottom bar's selection matches the quotes fragment already
        // shown.
        binding.bottomNav.selectedItemId = R.id.item_quotes

        // biometric alert
        val prefs = ATraderApp.prefs
        // isFirstRun defaults to true and is cleared before the biometric check. The prompt is
        // therefore considered at most once, even on devices that cannot authenticate.
        if (prefs.pull("isFirstRun", true)) {
            prefs.push("isFirstRun", false)
            val biometricManager = BiometricManager.from(applicationContext)
            if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                showBiometricAlert()
            }
        }
        showAfterLoginAlert()
        showRatingDialog()
        inAppUpdate = InAppUpdate(this)
    }

    /**
     * In-app update results are forwarded before the superclass handles the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        inAppUpdate.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Rebuilds the drawer header from scratch on every call, so repeated calls never leave
     * duplicate profiles.
     */
    fun fillSideMenuAccountList() {
        val headerView = drawerManager.headerView
        headerView.clear()
        for (i in UserRepository.accounts.indices) {
            // Every entry in UserRepository.accounts must be a User, or this cast throws.
            val user = UserRepository.accounts[i] as User
            headerView.addProfile(ProfileDrawerItem().apply {
                nameText =
                    user.firstName + " " + user.lastName + if (user.demo) " (Demo)" else ""
                descriptionText = user.accountString()
                iconRes = R.drawable.ic_logo_small
                // The identifier is the list index, not the user id. setActiveProfile below relies
                // on that.
                identifier = i.toLong()
            }, i)
            // Only the account whose id matches loggedInUserId is made active. If none match, no
            // profile is selected.
            if (user.id == AppManager.getInstance().loggedInUserId) {
                headerView.setActiveProfile(i.toLong(), false)
            }
        }
    }
}
