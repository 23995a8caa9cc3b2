/*
 * History row kinds; value matches History.historyType as the server sends it.
 */
package com.lanredor.starbull.data.global

enum class HistoryType(val value: Int) {
    OPEN(1),
    CLOSE(2),
    MONEY(3),
    ENTRY(4),
    SLTP(5)
}
