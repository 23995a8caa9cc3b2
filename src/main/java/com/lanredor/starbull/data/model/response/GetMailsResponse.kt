/*
 * Response body for the mail list; data stays null when omitted.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.Mail

class GetMailsResponse {
    var message: String = ""
    var data: List<Mail>? = null
}
