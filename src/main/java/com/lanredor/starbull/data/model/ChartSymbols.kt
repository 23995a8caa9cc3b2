/*
 * Immutable holder for symbols carried together as one string.
 */
package com.lanredor.starbull.data.model

class ChartSymbols(val symbols: String)
