/*
 * Callback that receives a clicked Trade on its own, without any position.
 */
package com.lanredor.starbull.interfaces

import com.lanredor.starbull.data.model.Trade

interface DealsItemClickListener {
    fun onCellClickListener(trade: Trade)
}
