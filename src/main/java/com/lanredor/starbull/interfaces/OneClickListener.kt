package com.lanredor.starbull.interfaces

import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.model.Symbol

/**
 * Receives a tap on the buy or sell price of a quote row while one-click trading is on.
 */
interface OneClickListener {
    fun onQuoteOneClicked(symbol: Symbol, type: PosType)
}
