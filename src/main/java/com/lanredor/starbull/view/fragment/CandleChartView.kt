package com.lanredor.starbull.view.fragment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.lanredor.starbull.R
import com.lanredor.starbull.data.model.Candle
import java.util.Locale

/**
 * Draws candles oldest to newest from left to right, scaled between the lowest low and the highest
 * high, with those two prices and the last close labelled on the right. Rising candles (close at
 * or above open) use the up colour, falling ones the down colour.
 */
class CandleChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var candles: List<Candle> = emptyList()
    private var decimalDigits = 2

    private val density = resources.displayMetrics.density

    private val upPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.price_up)
        strokeWidth = density
    }
    private val downPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.price_down)
        strokeWidth = density
    }
    private val gridPaint = Paint().apply {
        color = context.getColor(R.color.divider)
        strokeWidth = density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.color_text)
        textSize = 11 * resources.displayMetrics.scaledDensity
    }

    fun setCandles(list: List<Candle>, digits: Int) {
        candles = ArrayList(list)
        decimalDigits = if (digits < 0) 0 else digits
        invalidate()
    }

    fun clear() {
        candles = emptyList()
        invalidate()
    }

    private fun format(price: Double): String {
        return String.format(Locale.US, "%." + decimalDigits + "f", price)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (candles.isEmpty()) return

        var max = candles.maxOf { it.high }
        var min = candles.minOf { it.low }
        if (max <= min) {
            // A flat series still gets a band to draw in.
            max += 1.0
            min -= 1.0
        }

        val labelWidth = maxOf(textPaint.measureText(format(max)), textPaint.measureText(format(min))) + 6 * density
        val left = paddingLeft.toFloat()
        val right = width - paddingRight - labelWidth
        val top = paddingTop + textPaint.textSize
        val bottom = height - paddingBottom - textPaint.textSize
        if (right <= left || bottom <= top) return

        fun y(price: Double): Float = (top + (max - price) / (max - min) * (bottom - top)).toFloat()

        // Grid lines and labels at the high, the middle and the low of the range.
        for (price in listOf(max, (max + min) / 2, min)) {
            val py = y(price)
            canvas.drawLine(left, py, right, py, gridPaint)
            canvas.drawText(format(price), right + 3 * density, py + textPaint.textSize / 3, textPaint)
        }

        val slot = (right - left) / candles.size
        val body = maxOf(slot * 0.7f, 1f)
        candles.forEachIndexed { i, candle ->
            val paint = if (candle.close >= candle.open) upPaint else downPaint
            val x = left + slot * (i + 0.5f)
            canvas.drawLine(x, y(candle.high), x, y(candle.low), paint)
            val bodyTop = y(maxOf(candle.open, candle.close))
            val bodyBottom = maxOf(y(minOf(candle.open, candle.close)), bodyTop + 1f)
            canvas.drawRect(x - body / 2, bodyTop, x + body / 2, bodyBottom, paint)
        }

        // The last close, in the colour of the last candle.
        val last = candles.last()
        val lastPaint = if (last.close >= last.open) upPaint else downPaint
        val ly = y(last.close)
        canvas.drawLine(left, ly, right, ly, lastPaint)
        textPaint.color = lastPaint.color
        canvas.drawText(format(last.close), right + 3 * density, ly - 3 * density, textPaint)
        textPaint.color = context.getColor(R.color.color_text)
    }
}
