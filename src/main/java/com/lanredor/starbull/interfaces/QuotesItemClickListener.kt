/*
 * Callback that receives the clicked Symbol and its position in the list.
 */
package com.lanredor.starbull.interfaces

import com.lanredor.starbull.data.model.Symbol

interface QuotesItemClickListener {
    fun onCellClickListener(symbol: Symbol, position: Int)
}
