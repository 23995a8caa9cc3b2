/*
 * Callback that receives a clicked Symbol on its own, without any row position.
 */
package com.lanredor.starbull.interfaces

import com.lanredor.starbull.data.model.Symbol

interface GroupItemClickListener {
    fun onCellClickListener(symbol: Symbol)
}
