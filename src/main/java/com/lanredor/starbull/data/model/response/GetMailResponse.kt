/*
 * Response body for a single mail; data is null when absent.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.Mail

class GetMailResponse {
    var message: String = ""
    var data: Mail? = null
}
