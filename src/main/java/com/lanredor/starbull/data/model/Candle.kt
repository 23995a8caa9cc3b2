package com.lanredor.starbull.data.model

/**
 * One chart bar; time is "yyyy-MM-dd HH:mm:ss".
 */
class Candle {
    var time: String = ""
    var open: Double = 0.0
    var high: Double = 0.0
    var low: Double = 0.0
    var close: Double = 0.0
}
