/*
 * Reply envelope: a nullable message and a nullable list of OperationResult.
 */
package com.lanredor.starbull.data.model.response

class CloseMarketResponse {
    var message: String? = null
    var data: List<OperationResult>? = null
}
