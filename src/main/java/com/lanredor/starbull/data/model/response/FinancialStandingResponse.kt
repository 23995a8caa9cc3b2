/*
 * Reply envelope: a message and the account summary, null when it is absent.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.FinancialStanding

class FinancialStandingResponse {
    var message: String = ""
    var data: FinancialStanding? = null
}
