/*
 * Immutable holder pairing a symbol string with an integer pipLocation.
 */
package com.lanredor.starbull.data.model

class ChartSymbol(val symbol: String, val pipLocation: Int)
