/*
 * Response body for write requests, holding one OperationResult per submitted item.
 */
package com.lanredor.starbull.data.model.response

class OperationResponse {
    var message: String? = null
    var data: List<OperationResult>? = null
}
