package com.lanredor.starbull.view

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.view.fragment.AboutFragment
import com.lanredor.starbull.view.fragment.AccountFragment
import com.lanredor.starbull.view.fragment.AlertFragment
import com.lanredor.starbull.view.fragment.CashRequestFragment
import com.lanredor.starbull.view.fragment.ChartViewFragment
import com.lanredor.starbull.view.fragment.CreditLoanFragment
import com.lanredor.starbull.view.fragment.DealsFragment
import com.lanredor.starbull.view.fragment.DepositFragment
import com.lanredor.starbull.view.fragment.ESoukFragment
import com.lanredor.starbull.view.fragment.EconomicCalFragment
import com.lanredor.starbull.view.fragment.HistoryFragment
import com.lanredor.starbull.view.fragment.MailsFragment
import com.lanredor.starbull.view.fragment.NetDealsFragment
import com.lanredor.starbull.view.fragment.NewsFragment
import com.lanredor.starbull.view.fragment.QuotesFragment
import com.lanredor.starbull.view.fragment.SettingsFragment
import com.lanredor.starbull.view.fragment.TransferMoneyFragment
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import java.util.Observer

class MainActivity : BaseActivity(), View.OnClickListener, Observer {
    /**
     * Must be assigned before any selection reaches addOrReplaceFragment, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentFragment: Fragment
    /**
     * Each screen is created once with the activity, so every switch reuses the same instance.
     */
    private val mQuotesFragment: QuotesFragment = QuotesFragment.newInstance()
    private val mTradeFragment: DealsFragment = DealsFragment.newInstance()
    private val mHistoryFragment: HistoryFragment = HistoryFragment.newInstance()
    private val mAccountFragment: AccountFragment = AccountFragment.newInstance()
    private val mNewsFragment: NewsFragment = NewsFragment.newInstance()
    private val mCashRequestFragment: CashRequestFragment = CashRequestFragment.newInstance()
    private val mCreditLoanFragment: CreditLoanFragment = CreditLoanFragment.newInstance()
    private val mMailsFragment: MailsFragment = MailsFragment.newInstance()
    private val mSettingsFragment: SettingsFragment = SettingsFragment.newInstance()
    private val mTransferMoneyFragment: TransferMoneyFragment =
        TransferMoneyFragment.newInstance()

    private val mESoukFragment: ESoukFragment = ESoukFragment.newInstance()
    private val mNetDealsFragment: NetDealsFragment = NetDealsFragment.newInstance()
    private val mAlertFragment: AlertFragment = AlertFragment.newInstance()
    private val mEconomicCalFragment: EconomicCalFragment = EconomicCalFragment.newInstance()
    private val mAboutFragment: AboutFragment = AboutFragment.newInstance()
    private val mDepositFragment: DepositFragment = DepositFragment.newInstance()
    private val mChartViewFragment: ChartViewFragment = ChartViewFragment.newInstance()
    /**
     * Holds the drawer identifier of the screen being shown, and starts at 1 to match quotes. The
     * summary tab sets it to 0. Every addOrReplaceFragment call compares it with 2, so it must
     * still hold the previous screen when that call runs.
     */
    private var selectedPosition: Long = 1

    // Drawer identifiers: 1 quotes, 2 chart, 3 deals, 4 net deals, 5 history, 6 eSouk,
    // 7 alert, 8 account, 9 economic calendar, 10 deposit, 11 news, 12 mails,
    // 13 transfer money, 14 credit loan, 15 cash request, 16 settings, 17 about,
    // 18 share app, 19 logout
    fun onDrawerItemSelect(drawerItem: IDrawerItem<*>) {
        // Identifiers 1, 3, 4 and 5 only select a bottom-nav tab. Setting selectedItemId runs the
        // listener in setBottomNav, which swaps the fragment and sets selectedPosition.
        if (drawerItem.identifier == 1L) {
            binding.bottomNav.selectedItemId = R.id.item_quotes
            selectedPosition = 1L
        } else if (drawerItem.identifier == 2L) {
            // The fourth argument is true only when the chart (2) was the screen before this
            // switch. The call reads currentFragment and selectedPosition, so it has to come
            // before both are reassigned.
            addOrReplaceFragment(
                mChartViewFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            // Selecting item_summary runs the listener, which sets selectedPosition to 0. The
            // assignment on the next line must follow it, or the 0 would be left behind.
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 2L
            currentFragment = mChartViewFragment
        } else if (drawerItem.identifier == 3L) {
            binding.bottomNav.selectedItemId = R.id.item_deals
            selectedPosition = 3L
        } else if (drawerItem.identifier == 4L) {
            binding.bottomNav.selectedItemId = R.id.item_net_deals
            selectedPosition = 4L
        } else if (drawerItem.identifier == 5L) {
            binding.bottomNav.selectedItemId = R.id.item_history
            selectedPosition = 5L
        } else if (drawerItem.identifier == 6L) {
            // Every drawer-only screen below follows the chart's pattern. It swaps the fragment
            // itself, then selects item_summary, then records its own identifier last.
            addOrReplaceFragment(
                mESoukFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 6L
            currentFragment = mESoukFragment
        } else if (drawerItem.identifier == 7L) {
            addOrReplaceFragment(
                mAlertFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mAlertFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 7L
        } else if (drawerItem.identifier == 8L) {
            addOrReplaceFragment(
                mAccountFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mAccountFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 8L
        } else if (drawerItem.identifier == 9L) {
            addOrReplaceFragment(
                mEconomicCalFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mEconomicCalFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 9L
        } else if (drawerItem.identifier == 11L) {
            addOrReplaceFragment(
                mNewsFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mNewsFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 11L
        } else if (drawerItem.identifier == 12L) {
            addOrReplaceFragment(
                mMailsFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mMailsFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 12L
        } else if (drawerItem.identifier == 13L) {
            addOrReplaceFragment(
                mTransferMoneyFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mTransferMoneyFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 13L
        } else if (drawerItem.identifier == 15L) {
            addOrReplaceFragment(
                mCashRequestFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mCashRequestFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 15L
        } else if (drawerItem.identifier == 14L) {
            addOrReplaceFragment(
                mCreditLoanFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mCreditLoanFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 14L
        } else if (drawerItem.identifier == 16L) {
            addOrReplaceFragment(
                mSettingsFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mSettingsFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 16L
        } else if (drawerItem.identifier == 17L) {
            addOrReplaceFragment(
                mAboutFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mAboutFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 17L
        } else if (drawerItem.identifier == 10L) {
            addOrReplaceFragment(
                mDepositFragment,
                currentFragment,
                true,
                selectedPosition == 2L,
                R.id.container
            )
            currentFragment = mDepositFragment
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 10L
        } else if (drawerItem.identifier ==
            18L
        ) {
            // The drawer is closed before the chooser opens, so it is not left open behind the
            // share sheet.
            binding.slider.drawerLayout?.close()
            val sharingIntent = Intent(Intent.ACTION_SEND)
            // The server name is used both as the subject and inside the message text.
            val currentServerName = AppManager.getInstance().currentServerName
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, currentServerName)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Hi,\nPlease download the $currentServerName app on your device using below link.\n\nhttps://play.google.com/store/apps/details?id=com.lanredor.starbull&hl=en"
            )
            startActivity(Intent.createChooser(sharingIntent, "Share App link!"))
            binding.bottomNav.selectedItemId = R.id.item_summary
            selectedPosition = 18L
        } else if (drawerItem.identifier == 19L) {
            // Logout changes neither selectedPosition nor currentFragment. setMenuItemsVisible
            // still runs after it.
            logOut()
        } else {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, mQuotesFragment)
                .commit()
        }
        // This runs after every branch, including the ones that already ran it inside the
        // bottom-nav listener.
        setMenuItemsVisible()
    }

    private fun setBottomNav() {
        binding.bottomNav.setOnNavigationItemSelectedListener {
            // Every tab change, including one set from a drawer branch, clears cartView before
            // switching screens.
            drawerLockClosed(false)
            AppManager.getInstance().cartView = false
            when (it.itemId) {
                R.id.item_deals -> {
                    addOrReplaceFragment(
                        mTradeFragment,
                        currentFragment,
                        true,
                        selectedPosition == 2L,
                        R.id.container
                    )
                    currentFragment = mTradeFragment
                    // Everything is deselected first, so only the matching drawer row shows as
                    // selected.
                    binding.slider.selectExtension.deselect()
                    binding.slider.selectExtension.select(3)
                    selectedPosition = 3L
                }
                R.id.item_history -> {
                    addOrReplaceFragment(
                        mHistoryFragment,
                        currentFragment,
                        true,
                        selectedPosition == 2L,
                        R.id.container
                    )
                    currentFragment = mHistoryFragment
                    binding.slider.selectExtension.deselect()
                    binding.slider.selectExtension.select(5)
                    selectedPosition = 5L
                }
                R.id.item_net_deals -> {
                    addOrReplaceFragment(
                        mNetDealsFragment,
                        currentFragment,
                        true,
                        selectedPosition == 2L,
                        R.id.container
                    )
                    currentFragment = mNetDealsFragment
                    binding.slider.selectExtension.deselect()
                    binding.slider.selectExtension.select(4)
                    selectedPosition = 4L
                }
                R.id.item_quotes -> {
                    addOrReplaceFragment(
                        mQuotesFragment,
                        currentFragment,
                        true,
                        selectedPosition == 2L,
                        R.id.container
                    )
                    currentFragment = mQuotesFragment
                    binding.slider.selectExtension.deselect()
                    binding.slider.selectExtension.select(1)
                    selectedPosition = 1L
                }
                R.id.item_summary -> {
                    // No fragment is swapped here. The drawer branches that select this tab do
                    // their own swap beforehand and then overwrite this 0 with their identifier.
                    selectedPosition = 0
                }
                else -> binding.slider.setSelection(2L, false)
            }
            setMenuItemsVisible()
            // Returning true marks the tapped item as the selected tab.
            true
        }
    }
}
