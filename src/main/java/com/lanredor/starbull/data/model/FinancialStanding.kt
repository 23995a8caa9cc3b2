package com.lanredor.starbull.data.model

/**
 * Account summary. accountId 0 means no summary has been received yet.
 */
class FinancialStanding {
    var accountId: Long = 0
    var balance: Double = 0.0
    var credit: Double = 0.0
    var margin: Double = 0.0
    var usedMargin: Double = 0.0
    var freeMargin: Double = 0.0
    var equity: Double = 0.0
    var marginLevel: Double = 0.0
    var totalPL: Double = 0.0
    var totalValues: Double = 0.0
    var assetsValue: Double = 0.0
    var clientGenericPolicyId: Int = 0
}
