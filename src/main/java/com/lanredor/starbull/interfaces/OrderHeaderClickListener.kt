/*
 * Callback that receives the filtered Trade list when the order header's close action fires.
 */
package com.lanredor.starbull.interfaces

import com.lanredor.starbull.data.model.Trade

interface OrderHeaderClickListener {
    fun onOrderCloseClickListener(filteredPositions: List<Trade>)
}
