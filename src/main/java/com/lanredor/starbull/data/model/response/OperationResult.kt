package com.lanredor.starbull.data.model.response

/**
 * Outcome of one item of a write request; an empty message means that item was done.
 */
class OperationResult {
    var id: Long = 0
    var message: String = ""
}
