/*
 * Reply envelope: a message and the account's alerts, possibly null.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.Alert

class GetAlertsResponse {
    var message: String = ""
    var data: List<Alert>? = null
}
