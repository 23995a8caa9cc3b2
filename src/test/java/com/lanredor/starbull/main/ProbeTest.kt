package com.lanredor.starbull.main

import android.widget.TextView
import com.lanredor.starbull.AppDriver
import com.lanredor.starbull.R
import com.lanredor.starbull.view.MainActivity
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probe() {
        AppDriver.startBackEnd()
        val a = AppDriver.login()
        println("PROBE settled " + a.javaClass.name)
        val m = a as MainActivity
        AppDriver.idleFor(3000)
        val slider = m.findViewById<MaterialDrawerSliderView>(R.id.slider)
        println("PROBE items " + slider.itemAdapter.adapterItems.map { it.identifier })
        println("PROBE header " + slider.accountHeader?.profiles?.map { it.identifier })
        println("PROBE balance " + m.findViewById<TextView>(R.id.tv_balance).text + " / " + m.findViewById<TextView>(R.id.tv_account).text)
        for (id in listOf(2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L, 1L)) {
            try {
                slider.setSelection(id, true)
                AppDriver.idleFor(500)
                println("PROBE $id -> " + m.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName } + " title=" + m.toolBarText?.text)
            } catch (e: Throwable) { println("PROBE $id FAIL $e"); e.printStackTrace() }
        }
    }
}
