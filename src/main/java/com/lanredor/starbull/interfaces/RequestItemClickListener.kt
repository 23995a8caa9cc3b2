/*
 * Callback that receives only the clicked position, with no item attached.
 */
package com.lanredor.starbull.interfaces

interface RequestItemClickListener {
    fun onCellClickListener(position: Int)
}
