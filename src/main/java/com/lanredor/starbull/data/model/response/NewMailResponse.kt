package com.lanredor.starbull.data.model.response

/**
 * data is the server's record of the sent or deleted mail; null when nothing was done.
 */
class NewMailResponse {
    var message: String? = null
    var data: Any? = null
}
