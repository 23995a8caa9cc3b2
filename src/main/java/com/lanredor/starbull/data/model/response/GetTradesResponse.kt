/*
 * Response body shared by the positions and pending-orders requests.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.Trade

class GetTradesResponse {
    var message: String = ""
    var data: List<Trade>? = null
}
