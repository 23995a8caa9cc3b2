/*
 * Callback that receives a clicked Server on its own, without any position.
 */
package com.lanredor.starbull.interfaces

import com.lanredor.starbull.data.model.Server

interface ServerItemClickListener {
    fun onCellClickListener(server: Server)
}
