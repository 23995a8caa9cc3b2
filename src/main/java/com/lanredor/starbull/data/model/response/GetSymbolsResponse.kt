/*
 * Response body for the symbol list; data null when omitted.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.Symbol

class GetSymbolsResponse {
    var message: String = ""
    var data: List<Symbol>? = null
}
