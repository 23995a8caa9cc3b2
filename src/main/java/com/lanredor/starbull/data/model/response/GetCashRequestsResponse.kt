/*
 * Reply envelope: a message and the cash requests, possibly null.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.CashRequest

class GetCashRequestsResponse {
    var message: String = ""
    var data: List<CashRequest>? = null
}
