package com.lanredor.starbull.view

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.repository.AlertRepository
import com.lanredor.starbull.data.repository.GenericPolicyRepository
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.utils.NotificationService
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.nameRes
import com.mikepenz.materialdrawer.util.addItemAtPosition
import com.mikepenz.materialdrawer.util.getDrawerItem
import com.mikepenz.materialdrawer.util.removeItems
import com.mikepenz.materialdrawer.util.updateBadge
import com.mikepenz.materialdrawer.widget.AccountHeaderView
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import java.util.Observer

/**
 * Builds MainActivity's side menu: an account header listing the user's accounts and one item per
 * screen, identified 1 to 19 as MainActivity.onDrawerItemSelect expects. The header sits at
 * adapter position 0, so items 1 to 5 sit at positions 1 to 5, which setBottomNav selects by
 * position. The e-Souk item (6) is shown only while the generic policy enables it.
 * The update methods may be called from any thread; they change the drawer on the UI thread.
 */
class DrawerManager(
    private val slider: MaterialDrawerSliderView,
    private val savedInstanceState: Bundle?,
    private val activity: MainActivity
) {
    val headerView = AccountHeaderView(activity)

    private val genericPolicyObserver = Observer { _, _ ->
        activity.runOnUiThread { addSoukMenu() }
    }

    fun setDrawer() {
        headerView.attachToSliderView(slider)
        // Profile identifiers are indexes into UserRepository.accounts (fillSideMenuAccountList).
        headerView.onAccountHeaderListener = { _, profile, current ->
            if (!current) {
                UserRepository.accounts.getOrNull(profile.identifier.toInt())?.let {
                    activity.selectAccount(it)
                }
            }
            false
        }

        slider.itemAdapter.add(
            listOf(
                item(Constants.NAV_ID_QUOTES, R.string.quotes),
                item(Constants.NAV_ID_CHART, R.string.drawer_chart),
                item(Constants.NAV_ID_DEALS, R.string.deals),
                item(Constants.NAV_ID_NETDEALS, R.string.net_deals),
                item(Constants.NAV_ID_HISTORY, R.string.history),
                item(Constants.NAV_ID_ALERT, R.string.alerts),
                item(Constants.NAV_ID_ACCOUNTS, R.string.drawer_accounts),
                item(Constants.NAV_ID_CAL, R.string.drawer_economic_calendar),
                item(Constants.NAV_ID_DEPOSIT, R.string.drawer_deposit),
                item(Constants.NAV_ID_NEWS, R.string.news),
                item(Constants.NAV_ID_MAILS, R.string.mails),
                item(Constants.NAV_ID_TRANSFER, R.string.transfer_money),
                item(Constants.NAV_ID_LOAN, R.string.credit_loan),
                item(Constants.NAV_ID_CASH, R.string.cash_request),
                item(Constants.NAV_ID_SETTING, R.string.settings),
                item(Constants.NAV_ID_ABOUT, R.string.drawer_about),
                item(Constants.NAV_ID_SHARE, R.string.drawer_share, false),
                item(Constants.NAV_ID_LOGOUT, R.string.drawer_logout, false)
            )
        )
        if (GenericPolicyRepository.isPolicyInitialized()
            && GenericPolicyRepository.mGenericPolicy.enableESouq
        ) {
            addSoukMenu()
        }

        // Returning false lets the slider close the drawer after the click.
        slider.onDrawerItemClickListener = { _, drawerItem, _ ->
            activity.onDrawerItemSelect(drawerItem)
            false
        }

        // The generic policy is posted only when it enables the e-Souk.
        NotificationService.instance.addObserver(
            Constants.GETGENERICPOLICY_NOTIFICATION,
            genericPolicyObserver
        )
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                NotificationService.instance.removeObserver(
                    Constants.GETGENERICPOLICY_NOTIFICATION,
                    genericPolicyObserver
                )
            }
        })

        refreshAccounts()
        updatePeriodicBadgeCount()

        if (savedInstanceState != null) {
            slider.setSavedInstance(savedInstanceState)
            headerView.withSavedInstance(savedInstanceState)
        }
    }

    /**
     * Rebuilds the header's account list from UserRepository.accounts.
     */
    fun refreshAccounts() {
        activity.runOnUiThread { activity.fillSideMenuAccountList() }
    }

    /**
     * Shows the number of unread mails on the mails item; none hides the badge.
     */
    fun updateMailBadge(count: Int) {
        activity.runOnUiThread {
            slider.updateBadge(Constants.NAV_ID_MAILS, badgeOf(count))
        }
    }

    /**
     * Shows the number of enabled alerts of the current account on the alerts item. It is
     * refreshed whenever account or alert notifications arrive.
     */
    fun updatePeriodicBadgeCount() {
        activity.runOnUiThread {
            val enabledAlerts = AlertRepository.mAlerts.count { it.enable }
            slider.updateBadge(Constants.NAV_ID_ALERT, badgeOf(enabledAlerts))
        }
    }

    /**
     * Takes the e-Souk item out, for instance when switching to an account whose generic policy
     * is not known yet. It comes back when that policy is posted with the e-Souk enabled.
     */
    fun removeSoukMenu() {
        activity.runOnUiThread { slider.removeItems(Constants.NAV_ID_SOUK) }
    }

    private fun addSoukMenu() {
        if (slider.getDrawerItem(Constants.NAV_ID_SOUK) == null) {
            // Right after history (adapter position 5, the header being at 0).
            slider.addItemAtPosition(6, item(Constants.NAV_ID_SOUK, R.string.drawer_esouk))
        }
    }

    private fun item(id: Long, nameResId: Int, selectable: Boolean = true): PrimaryDrawerItem {
        return PrimaryDrawerItem().apply {
            identifier = id
            nameRes = nameResId
            isSelectable = selectable
        }
    }

    private fun badgeOf(count: Int): StringHolder {
        return StringHolder(if (count > 0) count.toString() else null)
    }
}
