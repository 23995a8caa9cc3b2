package com.lanredor.starbull.souk

import android.view.View
import android.widget.ImageView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import backend.State
import com.google.gson.JsonObject
import com.jaredrummler.materialspinner.MaterialSpinner
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.data.model.CurrencyPolicy
import com.lanredor.starbull.data.repository.GenericPolicyRepository
import com.lanredor.starbull.data.repository.SoukItemRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import com.lanredor.starbull.view.ESoukImageActivity
import com.lanredor.starbull.view.MainActivity
import com.lanredor.starbull.view.adapter.ESoukCartAdapter
import com.lanredor.starbull.view.fragment.ESoukCartFragment
import com.lanredor.starbull.view.fragment.ESoukFragment
import org.junit.Assert.*
import com.mikepenz.materialdrawer.util.getDrawerItem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 9: the e-Souk catalogue, item images and the cart, from the launcher through login and the drawer. */
@RunWith(RobolectricTestRunner::class)
class ESoukTest {
    private lateinit var main: MainActivity
    private lateinit var catalogue: ESoukFragment
    private val rv get() = Ui.rv(catalogue.requireView(), R.id.rv_souk)
    private val cart get() = main.supportFragmentManager.fragments.filterIsInstance<ESoukCartFragment>().single()
    private val crv get() = Ui.rv(cart.requireView(), R.id.rv_cart)

    /** Logs in, opens the e-Souk from the drawer and waits for the catalogue (header + 4 seed items). */
    private fun openCatalogue() {
        val (m, f) = Ui.open<ESoukFragment>(6L)
        main = m; catalogue = f
        assertTrue(AppDriver.idleUntil { rv.adapter!!.itemCount == 5 })
    }

    private fun names(list: RecyclerView, rows: IntRange) = rows.map { Ui.text(Ui.row(list, it), R.id.tv_name) }

    /** Adds the catalogue item named [name] to the cart with its "Add" button. */
    private fun add(name: String) {
        val position = (1 until rv.adapter!!.itemCount).first { Ui.text(Ui.row(rv, it), R.id.tv_name) == name }
        val before = SoukItemRepository.getCartItems().size
        Ui.row(rv, position).findViewById<View>(R.id.btn_add)!!.performClick()
        assertTrue(AppDriver.idleUntil { main.badge.number == before + 1 })
    }

    /** Opens the cart from the toolbar's cart icon. */
    private fun openCart() {
        main.binding.toolbar.findViewById<View>(R.id.cart_item)!!.performClick()
        assertTrue(AppDriver.idleUntil { cart.isVisible && !catalogue.isVisible })
        assertEquals("Cart", main.toolBarText!!.text.toString())
    }

    private fun summary(id: Int) = Ui.text(Ui.row(crv, crv.adapter!!.itemCount - 1), id)

    @Test
    fun browseTheCatalogueWithLivePricesAndViewAnItemImage() {
        openCatalogue()
        assertEquals(main.getString(R.string.esouk), main.toolBarText!!.text.toString())
        assertEquals("Catalogue", Ui.text(Ui.row(rv, 0), R.id.tv_header))
        assertEquals(listOf("Gold bar 1 oz", "Gold bar 10 g", "Gold coin 1/4 oz", "Gold bar 1 kg"), names(rv, 1..4))
        // Prices are weight x the gold symbol's ask, refreshed with each quote the feed publishes.
        val gold = SymbolsRepository.getSymbolById(4)!!
        val price = Ui.row(rv, 4).findViewById<android.widget.TextView>(R.id.tv_price)!!
        val first = price.text.toString()
        assertTrue(AppDriver.idleUntil(8000) { price.text.toString() != first && price.text.toString() == gold.formatPrice(32.1507 * gold.askWithSpread) })
        // A tap on the thumbnail shows the item's image full size.
        Ui.row(rv, 1).findViewById<View>(R.id.img_thumb)!!.performClick()
        val intent = Ui.started(main)
        assertEquals(ESoukImageActivity::class.java.name, intent.component!!.className)
        val url = intent.getStringExtra("imgURL")!!
        assertEquals(SoukItemRepository.catalogueItems.first { it.itemName == "Gold bar 1 oz" }.itemImageURL, url)
        assertTrue(url.isNotEmpty())
        val image = AppDriver.start(intent)
        assertTrue(AppDriver.idleUntil { image.findViewById<ImageView>(R.id.iv_image)!!.drawable != null })
    }

    @Test
    fun fillTheCartSeeTheTotalsPerPaymentModeRemoveAnItemAndGoBack() {
        openCatalogue()
        add("Gold bar 1 oz")
        assertEquals(1, main.badge.number)
        add("Gold bar 10 g")
        assertEquals(2, main.badge.number)
        assertEquals(listOf("Gold coin 1/4 oz", "Gold bar 1 kg"), names(rv, 1..2))
        openCart()
        assertEquals(4, crv.adapter!!.itemCount)
        assertEquals("Cart", Ui.text(Ui.row(crv, 0), R.id.tv_header))
        assertEquals(listOf("Gold bar 1 oz", "Gold bar 10 g"), names(crv, 1..2))
        // Goods and charges: charges are premium + making + delivery (20+15+10, 6+8+10) and 5 % VAT on them.
        assertEquals("72.45", summary(R.id.tv_total_charges))
        assertEquals("3.45", summary(R.id.tv_vat))
        val goods = summary(R.id.tv_total_goods).toDouble()
        assertEquals(1.3215 * SymbolsRepository.getSymbolById(4)!!.ask, goods, 40.0)
        assertEquals(goods + 72.45, summary(R.id.tv_total).toDouble(), 0.011)
        // Charges only: the total is the charges, goods and the row prices are hidden.
        cart.requireView().findViewById<View>(R.id.rb_charges)!!.performClick()
        assertTrue(AppDriver.idleUntil { summary(R.id.tv_total) == "72.45" })
        assertEquals(View.GONE, Ui.row(crv, 3).findViewById<View>(R.id.cl_goods)!!.visibility)
        assertEquals(View.GONE, Ui.row(crv, 1).findViewById<View>(R.id.tv_price)!!.visibility)
        // Remove the first item: the badge and the summary follow, and the catalogue gets it back.
        Ui.row(crv, 1).findViewById<View>(R.id.btn_remove)!!.performClick()
        assertTrue(AppDriver.idleUntil { main.badge.number == 1 })
        assertEquals(listOf("Gold bar 10 g"), names(crv, 1..1))
        assertEquals("25.2", summary(R.id.tv_total_charges))
        cart.requireView().findViewById<View>(R.id.btn_catalogue)!!.performClick()
        assertTrue(AppDriver.idleUntil { catalogue.isVisible && !cart.isVisible })
        assertEquals(main.getString(R.string.esouk), main.toolBarText!!.text.toString())
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.binding.slider.drawerLayout!!.getDrawerLockMode(GravityCompat.START))
        assertTrue(main.binding.toolbar.menu.findItem(R.id.cart_item)!!.isVisible)
        assertEquals(1, main.badge.number)
        assertEquals(setOf("Gold coin 1/4 oz", "Gold bar 1 kg", "Gold bar 1 oz"), names(rv, 1..3).toSet())
        assertEquals(4, rv.adapter!!.itemCount)
    }

    @Test
    fun cartCountsAmountsAndShowsANegativePremiumAsADiscount() {
        openCatalogue()
        openCart()
        assertEquals(2, crv.adapter!!.itemCount)   // header and the empty-cart row
        cart.requireView().findViewById<View>(R.id.btn_catalogue)!!.performClick()
        assertTrue(AppDriver.idleUntil { catalogue.isVisible })
        add("Gold bar 1 kg")
        add("Gold coin 1/4 oz")
        openCart()
        val bar = Ui.row(crv, 1)
        assertEquals("Discount", Ui.text(bar, R.id.label_premium))
        // The coin has neither premium nor delivery: those fields keep their place but show nothing.
        val coin = Ui.row(crv, 2)
        assertEquals(View.INVISIBLE, coin.findViewById<View>(R.id.tv_premium)!!.visibility)
        assertEquals(View.INVISIBLE, coin.findViewById<View>(R.id.tv_delivery)!!.visibility)
        assertEquals("Discount ($):", summary(R.id.lbl_premium))
        assertEquals("-50", summary(R.id.tv_premium))
        // (-50 + 120 + 75) + 5 % and 12 + 5 %.
        assertEquals("164.85", summary(R.id.tv_total_charges))
        // Two coins: the coin's charges count twice.
        val amount = coin.findViewById<MaterialSpinner>(R.id.spinner_amount)!!
        amount.listView.performItemClick(null, 0, 0)   // the list leaves out the chosen amount (1): its first row is 2
        assertEquals(2, SoukItemRepository.getCartItems().first { it.itemName == "Gold coin 1/4 oz" }.itemCount)
        assertTrue(AppDriver.idleUntil { summary(R.id.tv_total_charges) == "177.45" })
        assertEquals("144", summary(R.id.tv_making))
    }

    @Test
    fun rowsShowTheirOwnSpreadPriceAfterScrollingAndInTheCart() {
        openCatalogue()
        val gold = SymbolsRepository.getSymbolById(4)!!
        val policy = gold.currencyPolicy
        gold.currencyPolicy = CurrencyPolicy().apply { spreadTypeId = 1; spread = 100.0 }   // the ask shown is 0.50 above the mid price
        fun quote(bid: Double) = backend.Feed.publish("messageQueue", """{"ERROR_MESSAGE":"Successful Communication","quotes":[{"id":4,"bid":$bid,"ask":${bid + 0.5}}]}""")
        fun weight(row: View) = (SoukItemRepository.catalogueItems + SoukItemRepository.getCartItems()).first { it.itemName == Ui.text(row, R.id.tv_name) }.itemWeight
        fun spreadPrices(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.tv_price) != null }
            .all { Ui.text(it, R.id.tv_price) == gold.formatPrice(weight(it) * gold.askWithSpread) }
        try {
            synchronized(State) {   // the stand-in's own feed waits
                quote(2400.0)
                assertTrue(AppDriver.idleUntil { gold.askWithSpread == 2400.75 })
                // A list one row high, scrolled down and back up: the upper rows are bound again in the lower rows' holders.
                val height = Ui.row(rv, 1).height
                rv.setItemViewCacheSize(0)
                rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
                rv.layout(0, 0, 1080, height)
                repeat(10) { rv.scrollBy(0, height / 2) }
                repeat(10) { rv.scrollBy(0, -height / 2) }
                assertTrue(spreadPrices(rv))
                quote(2410.0)
                assertTrue(AppDriver.idleUntil { gold.askWithSpread == 2410.75 && spreadPrices(rv) })
                // An item no listed branch offers (as before the branches have loaded) still gets its row.
                SoukItemRepository.catalogueItems.first { it.itemName == "Gold coin 1/4 oz" }.availableBranchesId.clear()
                rv.adapter!!.notifyDataSetChanged()
                assertEquals(listOf("Gold bar 1 oz", "Gold bar 10 g", "Gold coin 1/4 oz", "Gold bar 1 kg"), names(rv, 1..4))
                // The cart shows its rows and prices its goods at the same price.
                add("Gold bar 1 oz")
                openCart()
                Ui.row(crv, 1)
                assertTrue(spreadPrices(crv))
                assertEquals("2410.75", summary(R.id.tv_total_goods))
                // A catalogue item in the cart's list gets its row filled too.
                (crv.adapter as ESoukCartAdapter).setData(listOf(SoukItemRepository.catalogueItems.first()))
                assertEquals(SoukItemRepository.catalogueItems.first().itemName, Ui.text(Ui.row(crv, 0), R.id.tv_name))
            }
        } finally {
            gold.currencyPolicy = policy
        }
    }

    @Test
    fun theDrawerOffersTheESoukOnlyWhenTheGenericPolicyEnablesIt() {
        AppDriver.startBackEnd()
        synchronized(State) {
            State.genericPolicies.add(JsonObject().apply { addProperty("id", 9); addProperty("enableESouq", false); addProperty("hedgeCalculationTypeId", 1) })
            State.accounts["2001"]!!.addProperty("clientGenericPolicyId", 9)
        }
        try {
            val m = AppDriver.login("trader", "trader123") as MainActivity
            assertTrue(AppDriver.idleUntil { GenericPolicyRepository.isPolicyInitialized() && !GenericPolicyRepository.mGenericPolicy.enableESouq })
            assertTrue(AppDriver.idleUntil { m.binding.slider.getDrawerItem(11L) != null })
            AppDriver.idleFor(1000)
            assertNull(m.binding.slider.getDrawerItem(6L))
        } finally {
            synchronized(State) { State.accounts["2001"]!!.addProperty("clientGenericPolicyId", 1) }
        }
        // With the seed's policy (e-Souk on) the item is there.
        val m = AppDriver.login() as MainActivity
        assertTrue(AppDriver.idleUntil { m.binding.slider.getDrawerItem(6L) != null })
    }
}
