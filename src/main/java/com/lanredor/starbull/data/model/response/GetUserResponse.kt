/*
 * Response body for user accounts; the renamed JVM getter avoids a clash with getData.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.User

class GetUserResponse {
    var message: String = ""

    @get:JvmName("dataValue")
    var data: List<User>? = null

    fun getData(): List<User>? = data
}
