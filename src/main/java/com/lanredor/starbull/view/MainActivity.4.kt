package com.lanredor.starbull.view

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.JedisClient
import com.lanredor.starbull.data.repository.SoukItemRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.databinding.AccountSummaryBinding
import com.lanredor.starbull.utils.SoundManager
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import java.util.Observer
import java.util.Timer
import java.util.TimerTask

class MainActivity : BaseActivity(), View.OnClickListener, Observer {
    private var selectedPosition: Long = 1
    private var numberOfBackPresses = 0
    private lateinit var summaryBinding: AccountSummaryBinding

    private lateinit var filterItem: MenuItem
    private lateinit var cartItem: MenuItem
    private lateinit var sortNameItem: MenuItem
    private lateinit var sortTimeItem: MenuItem
    private lateinit var addMenuItem: MenuItem
    private lateinit var writeMailItem: MenuItem
    private lateinit var menuEdit: MenuItem
    private lateinit var menuAdd: MenuItem
    private lateinit var menuFavor: MenuItem
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    private var fadeinAnim: Animation? = null



    /**
     * Back is a two-step exit: the first press opens the drawer and arms a 3-second window, and a
     * second press inside that window logs out.
     */
    override fun onBackPressed() {
        if (numberOfBackPresses == 0) {
            // In the cart view, back only returns to the store and restores the drawer. It leaves
            // the exit counter untouched, so it never counts toward exiting.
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
                // After 3000 ms the counter drops back to 0, so a later press starts the sequence
                // over instead of exiting.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        numberOfBackPresses = 0
                    }
                }, 3000)  // 1000 = 1sec
                Toast.makeText(ATraderApp.appContext, R.string.back_pressed, Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            // Reached only on a press within the window. It unsubscribes from the Jedis feed
            // before finishing so the activity leaves no live subscription.
            SoundManager.getInstance()!!.playSound(this, "logout")
            JedisClient.unSubscribe()
            finish()
            super.onBackPressed()
        }
    }


    private fun setMenuItemsVisible() {
        // The menu items are assigned together once the menu exists. Checking one of them means
        // this does nothing when called before the menu is built.
        if (::menuEdit.isInitialized) {
            // Every item is hidden first, so only the branch for the current position decides what
            // shows. An unmatched position shows none.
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
                1L -> {
                    menuEdit.isVisible = true
                    menuAdd.isVisible = true
                    menuFavor.isVisible = true
                    // Favourites shows only when more than five symbols have currencyTypeId 1.
                    // With exactly 5 it stays hidden.
                    if (SymbolsRepository.getSymbolsList().filter { it.currencyTypeId == 1 }.size <=5) {
                        menuFavor.isVisible = false
                    }
                }
                3L -> {
                    // Only the option to switch to the other order is shown. When sorting by name,
                    // the time option is offered.
                    if (ATraderApp.prefs.pull("isSortByName", false)) {
                        sortNameItem.isVisible = false
                        sortTimeItem.isVisible = true
                    } else {
                        sortNameItem.isVisible = true
                        sortTimeItem.isVisible = false
                    }

                }
                15L, 14L, 7L -> {
                    addMenuItem.isVisible = true
                }
                5L -> {
                    filterItem.isVisible = true
                    if (ATraderApp.prefs.pull("isSortByName", false)) {
                        sortNameItem.isVisible = false
                        sortTimeItem.isVisible = true
                    } else {
                        sortNameItem.isVisible = true
                        sortTimeItem.isVisible = false
                    }

                }
                12L -> writeMailItem.isVisible = true

                6L -> {
                    cartItem.isVisible = true
                    // A fresh badge built from the cart size is attached each time this position
                    // is shown.
                    badge = BadgeDrawable.create(binding.toolbar.context)
                    badge.backgroundColor = Color.RED
                    badge.number = SoukItemRepository.getCartItems().size
                    BadgeUtils.attachBadgeDrawable(badge, binding.toolbar, R.id.cart_item)
                }
            }
        }
    }

    fun updateCartBadge() {
        badge = BadgeDrawable.create(binding.toolbar.context)
        badge.backgroundColor = Color.RED
        badge.number = SoukItemRepository.getCartItems().size
        BadgeUtils.attachBadgeDrawable(badge, binding.toolbar, R.id.cart_item)
    }

    override fun onSaveInstanceState(_outState: Bundle) {
        // The bundle passes through the slider, then the header view, and only then to super, so
        // each can add its state.
        var outState = binding.slider.saveInstanceState(_outState)
        outState = drawerManager.headerView.saveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_summary_icon -> {
                ATraderApp.prefs.push("isSummaryShowed", !ATraderApp.prefs.pull("isSummaryShowed", true))
                showHideSummaryBottom()
            }
            R.id.ll_summary -> {
                // The expanded flag is flipped for every user, but a physical user's layout is not
                // redrawn here.
                ATraderApp.prefs.push("isSummaryExpanded", !ATraderApp.prefs.pull("isSummaryExpanded", true))
                if (AppManager.getInstance().currentUser().isPhysical) {
                    return
                }
                showHideSummaryBottom()

            }
        }
    }

    private fun showHideSummaryBottom() {
        // Both flags default to true, so the summary starts shown and expanded before either has
        // been saved.
        if (ATraderApp.prefs.pull("isSummaryShowed", true)) {
            binding.llSummary.visibility = View.VISIBLE
            if (ATraderApp.prefs.pull("is_night_mode", false)) {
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
            if (ATraderApp.prefs.pull("is_night_mode", false)) {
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
        // Physical accounts stop here, so their extra summary rows are never expanded or
        // collapsed.
        if (ATraderApp.prefs.pull("isPhysical", false)) {
            return
        }
        if (ATraderApp.prefs.pull("isSummaryExpanded", true)) {
            summaryBinding.layoutSummary2.visibility = View.VISIBLE
            summaryBinding.layoutSummary3.visibility = View.VISIBLE
            summaryBinding.layoutSummary4.visibility = View.VISIBLE

            summaryBinding.layoutSummary2.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary3.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary4.startAnimation(fadeinAnim)
        } else {
            // When collapsing, the fade starts before the rows are set to GONE.
            summaryBinding.layoutSummary2.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary3.startAnimation(fadeinAnim)
            summaryBinding.layoutSummary4.startAnimation(fadeinAnim)

            summaryBinding.layoutSummary2.visibility = View.GONE
            summaryBinding.layoutSummary3.visibility = View.GONE
            summaryBinding.layoutSummary4.visibility = View.GONE
        }
    }


}
