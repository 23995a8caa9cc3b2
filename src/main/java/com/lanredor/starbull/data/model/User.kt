package com.lanredor.starbull.data.model

/**
 * A trading account of the logged-in login. id is the account's key in every call (the
 * loggedInUserId); accountId is the number shown, with accountIdPrefix before it.
 */
data class User(
    var id: String = "",
    var accountId: String = "",
    var accountIdPrefix: String = "",
    @get:JvmName("firstNameValue")
    var firstName: String = "",
    var lastName: String = "",
    var demo: Boolean = false,
    var currencySign: String = "",
    @get:JvmName("isPhysicalValue")
    var isPhysical: Boolean = false,
    /** 1 = trading account, 2 = office/group. */
    private var userType: Int = 0,
    /** Share (percent) of the open positions' value that may be borrowed. */
    private var creditLoanPercentage: Double = 0.0
) {
    fun getFirstName(): String = firstName

    fun isPhysical(): Boolean = isPhysical

    fun getUserType(): Int = userType

    fun getCreditLoanPercentage(): Double = creditLoanPercentage

    fun accountString(): String = "$accountIdPrefix$accountId - $firstName $lastName"
}
