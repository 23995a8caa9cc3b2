package com.lanredor.starbull.data.model.response

/**
 * Reply of the broker calls that return only a message and an optional payload.
 */
class BaseResponse {
    @get:JvmName("messageValue")
    var message: String = ""

    @get:JvmName("dataValue")
    var data: Any? = null

    fun getMessage(): String? = message

    fun getData(): Any? = data
}
