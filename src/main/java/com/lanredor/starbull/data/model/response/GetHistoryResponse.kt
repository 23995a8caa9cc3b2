/*
 * Reply envelope: a message and the history rows, possibly null.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.History

class GetHistoryResponse {
    var message: String = ""
    var data: List<History>? = null
}
