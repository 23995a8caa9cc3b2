package com.lanredor.starbull.data.model

/**
 * Trading rules of one symbol (currencyId) for the account. Offsets and a fixed spread are in
 * points; type ids: margin 1 fixed amount / 2 percent, offsets 2 = from the day's high/low,
 * commissions 1 = money amount, spread 1 fixed / 2 from the source.
 */
class CurrencyPolicy {
    var currencyId: Int = 0
    var minimumAmountPerDeal: Double = 0.0
    var maximumAmountPerDeal: Double = 0.0
    var maximumQuantity: Double = 0.0
    var limitOffset: Double = 0.0
    var limitOffsetTypeId: Int = 0
    var stopOffset: Double = 0.0
    var stopOffsetTypeId: Int = 0
    var requiredMargin: Double = 0.0
    var requiredMarginTypeId: Int = 0
    var openCommissionTypeId: Int = 0
    var openCommissionValue: Double = 0.0
    var closedCommissionTypeId: Int = 0
    var closedCommissionValue: Double = 0.0
    var intraDayCommissionTypeId: Int = 0
    var intraDayCommissionValue: Double = 0.0
    var spreadTypeId: Int = 0
    var spread: Double = 0.0
    var buyOnly: Boolean = false
    var sellOnly: Boolean = false
}
