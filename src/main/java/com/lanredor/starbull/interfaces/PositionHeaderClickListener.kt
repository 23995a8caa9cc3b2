/*
 * Callback that receives the filtered Trade list when the position header's close action fires.
 */
package com.lanredor.starbull.interfaces

import com.lanredor.starbull.data.model.Trade

interface PositionHeaderClickListener {
    fun onCloseClickListener(filteredPositions: List<Trade>)
}
