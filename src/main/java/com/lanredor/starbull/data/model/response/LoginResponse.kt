package com.lanredor.starbull.data.model.response

/**
 * What login returns about the session; AppManager.setLoginData keeps it. The session itself
 * travels in the "sessionid" cookie.
 */
class LoginResponse {
    @get:JvmName("messageValue")
    var message: String? = null

    /** Trading account the session starts on (a User.id). */
    var userId: String = ""

    /** Symbol id of the account currency; "1" is the system base currency. */
    var currencyId: String = "1"

    var forceChangePassword: Boolean = false
    var termsAccepted: Boolean = true
    var canTransferMoney: Boolean = false
    var canTransferPosition: Boolean = false

    /** Decimal places of lot amounts. */
    var validLotsLocation: Int = 2

    /** Hours east of GMT of the server clock. */
    var serverGmtOffset: Double = 0.0

    fun getMessage(): String? = message
}
