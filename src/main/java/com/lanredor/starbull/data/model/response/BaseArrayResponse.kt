/*
 * Reply envelope: a message plus an untyped list that may be null.
 */
package com.lanredor.starbull.data.model.response

class BaseArrayResponse {
    var message: String = ""
    var data: List<Any>? = null
}
