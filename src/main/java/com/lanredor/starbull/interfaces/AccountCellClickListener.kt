/*
 * Callback that receives the clicked User and its position in the list.
 */
package com.lanredor.starbull.interfaces

import com.lanredor.starbull.data.model.User

interface AccountCellClickListener {
    fun onCellClickListener(user: User, position: Int)
}
