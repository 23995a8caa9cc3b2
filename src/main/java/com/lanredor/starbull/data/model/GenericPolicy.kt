package com.lanredor.starbull.data.model

class GenericPolicy {
    var enableESouq: Boolean = false

    /** How hedged positions count for margin: 1 fully, 2 unhedged part only, 3 partially. */
    private var hedgeCalculationTypeId: Int = 0

    fun getHedgeCalculationTypeId(): Int = hedgeCalculationTypeId
}
