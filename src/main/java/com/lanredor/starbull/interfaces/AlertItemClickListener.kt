/*
 * Callback that receives the clicked Alert and its position in the list.
 */
package com.lanredor.starbull.interfaces

import com.lanredor.starbull.data.model.Alert

interface AlertItemClickListener {
    fun onCellClickListener(alert: Alert, position: Int)
}
