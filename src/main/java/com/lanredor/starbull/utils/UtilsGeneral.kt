package com.lanredor.starbull.utils

import java.math.BigDecimal
import java.math.RoundingMode

object UtilsGeneral {

    /**
     * Cuts the value down to two decimals, so a maximum amount is never rounded up past what is
     * allowed: 2.339 gives 2.33.
     */
    fun roundOffDecimal(number: Double): Double {
        return BigDecimal.valueOf(number).setScale(2, RoundingMode.FLOOR).toDouble()
    }
}
