/*
 * Reply envelope: a message and the credit loans, possibly null.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.CreditLoan

class GetCreditLoansResponse {
    var message: String = ""
    var data: List<CreditLoan>? = null
}
