/*
 * Reply envelope: a message and the chart candles, possibly null.
 */
package com.lanredor.starbull.data.model.response

import com.lanredor.starbull.data.model.Candle

class GetChartResponse {
    var message: String = ""
    var data: List<Candle>? = null
}
