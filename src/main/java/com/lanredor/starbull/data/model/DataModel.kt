/*
 * Plain data classes whose values are all fixed in the constructor and serialized as request
 * bodies, with equality and copy from the data class. They fall into groups: login and account,
 * opening deals, changing and closing deals, money and position transfer, alerts, cash and loan
 * requests, and mail. Most update forms name their target by an id field (alertId, requestId or
 * ticketId); UpdateEntryForm carries none. LocationResponse is the only mutable class here and the
 * only one read from a reply.
 */
package com.lanredor.starbull.data.model

/**
 * Request bodies sent to the broker API (Gson writes the property names as they are), and the
 * geo-IP lookup reply.
 */
class DataModel {

    /**
     * Credentials plus the app's server implementation name and version name, all sent as text.
     */
    data class LoginInRequestModel(
        val userName: String,
        val password: String,
        val serverImplName: String,
        val versionName: String
    )

    data class DeleteUserModel(val password: String)

    data class EmailVerificationForm(val email: String, val token: String)

    /**
     * The snake_case properties (account_balance, f_name, l_name, parent_id) go out under exactly
     * those names, so renaming them changes the JSON keys.
     */
    data class SignUpForm(
        val country: String,
        val account_balance: Long,
        val email: String,
        val f_name: String,
        val l_name: String,
        val phone: String,
        val parent_id: Long,
        val password: String,
        val username: String
    )

    /**
     * Password change: the current password, then the new one entered twice; nothing here compares
     * the two.
     */
    data class UserProfileForm(
        val currentPassword: String,
        val newPassword: String,
        val confirmPassword: String
    )

    /** Market deal; posType 1 buy, 2 sell. atPrice "" = at the quoted price of serverTime. */
    data class MarketForm(
        val price: Double,
        val serverTime: String,
        val atPrice: String,
        val posAmount: Double,
        val comment: String,
        val symbolId: Int,
        val posType: Int,
        val userId: Int
    )

    /** limitType: 1 Buy Limit, 2 Buy Stop, 3 Sell Limit, 4 Sell Stop; expiry "yyyy-MM-dd", "" = none. */
    data class EntryOrderForm(
        val price: Double,
        val sl: Double?,
        val tp: Double?,
        val amount: Double,
        val comment: String,
        val symbolId: Int,
        val limitType: Int,
        val userId: Int,
        val expiry: String = ""
    )

    /**
     * Has no id field, unlike the other update forms; sl and tp are nullable while price is not.
     */
    data class UpdateEntryForm(
        val sl: Double?,
        val tp: Double?,
        val price: Double,
        val amount: Double,
        val comment: String,
        val expiry: String = ""
    )

    /**
     * Close of position ticketId: the amount to close, the price, and the server time of the quote
     * used.
     */
    data class CloseMarketForm(
        val amount: Double,
        val price: Double,
        val comment: String,
        val serverTime: String,
        val ticketId: Long
    )

    /**
     * CloseAllRequest wraps one of these per position; unlike CloseMarketForm they carry no price
     * or time.
     */
    data class CloseAllForm(val amount: Double, val comment: String, val ticketId: Long)

    data class CloseAllRequest(val positions: ArrayList<CloseAllForm>)

    /**
     * Closes position ticketId against hedgeTicketId, with two separate comment texts.
     */
    data class CloseByHedgeForm(
        val amount: Double,
        val comment: String,
        val comment2: String,
        val ticketId: Long,
        val hedgeTicketId: Long
    )

    /** SL/TP order on position ticketId; atPrice is unused by market SL/TP ("" ). */
    data class SltpOrderForm(
        val sl: Double?,
        val tp: Double?,
        val comment: String,
        val atPrice: String,
        val ticketId: Long,
        val amount: Double,
        val expiry: String = ""
    )

    /** price is the new SL level of SL/TP order ticketId. */
    data class UpdateSltpForm(
        val price: Double?,
        val tp: Double?,
        val comment: String,
        val amount: Double,
        val ticketId: Long,
        val expiry: String = ""
    )

    /** type 1 moves balance, 2 moves credit. */
    data class TransferMoneyForm(
        val receiverId: Long,
        val senderId: Long,
        val password: String,
        val type: Int,
        val amount: Double,
        val comment: String
    )

    /**
     * Moves amount of position ticketId to receiverId; unlike TransferMoneyForm it has no
     * senderId.
     */
    data class TransferPositionForm(
        val receiverId: Long,
        val password: String,
        val ticketId: Long,
        val amount: Double,
        val comment: String
    )

    /** condition: 1 above, 2 below; priceType: 1 bid, 2 ask. */
    data class PriceAlertForm(
        val condition: Int,
        val priceType: Int,
        val userId: Int,
        val symbolId: Int,
        val comment: String,
        val price: Double
    )

    /**
     * mins is the alert frequency in minutes, the value Alert.frequency holds.
     */
    data class FrequentAlertForm(val mins: Int, val userId: Int, val symbolId: Int, val comment: String)

    /**
     * Same condition and priceType codes as PriceAlertForm; alertId names the alert and enable
     * switches it on or off.
     */
    data class UpdatePriceForm(
        val condition: Int,
        val priceType: Int,
        val symbolId: Int,
        val comment: String,
        val price: Double,
        val alertId: Long,
        val enable: Boolean
    )

    data class UpdateFreqAlertForm(
        val symbolId: Int,
        val mins: Int,
        val comment: String,
        val alertId: Long,
        val enable: Boolean
    )

    /**
     * The cash and credit-loan forms share one shape: the creating forms carry userId, and the
     * update forms carry requestId in its place.
     */
    data class CashRequestForm(val amount: Double, val userId: Int, val title: String, val comment: String)

    data class UpdateCashRequestForm(val amount: Double, val requestId: Long, val title: String, val comment: String)

    data class CreditLoanForm(val amount: Double, val userId: Int, val title: String, val comment: String)

    data class UpdateCreditLoanForm(val amount: Double, val requestId: Long, val title: String, val comment: String)

    /** usernames: the receivers' user names. */
    data class NewMailForm(val content: String, val subject: String, val usernames: ArrayList<String>)

    /**
     * Mutable, with empty-text defaults, so a reply that omits a field still leaves text rather
     * than null.
     */
    class LocationResponse {
        var country: String = ""
        var countryCode: String = ""
    }
}
