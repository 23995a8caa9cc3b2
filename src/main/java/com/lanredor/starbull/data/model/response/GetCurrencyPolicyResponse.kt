/*
 * Reply envelope: a message and the per-symbol policies, possibly null.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.CurrencyPolicy

class GetCurrencyPolicyResponse {
    var message: String = ""
    var data: List<CurrencyPolicy>? = null
}
