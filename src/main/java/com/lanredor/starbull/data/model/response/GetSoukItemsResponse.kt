/*
 * Response body for the e-Souk catalogue; data null when omitted.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.SoukItem

class GetSoukItemsResponse {
    var message: String = ""
    var data: List<SoukItem>? = null
}
