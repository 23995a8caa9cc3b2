/*
 * Callback that receives the clicked Mail and its position in the list.
 */
package com.lanredor.starbull.interfaces

import com.lanredor.starbull.data.model.Mail

interface MailCellClickListener {
    fun onCellClickListener(mail: Mail, position: Int)
}
