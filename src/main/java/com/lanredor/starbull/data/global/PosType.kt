/*
 * Position side; from maps 2 to SELL and any other number, zero included, to BUY.
 */
package com.lanredor.starbull.data.global

enum class PosType(val value: Int, private val title: String) {
    BUY(1, "Buy"),
    SELL(2, "Sell");

    override fun toString(): String = title

    companion object {
        fun from(value: Int): PosType = if (value == SELL.value) SELL else BUY
    }
}
