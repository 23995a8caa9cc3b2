package com.lanredor.starbull.utils

import android.view.View

object ViewUtils {

    /**
     * Whether the screen point (rx, ry) falls inside the view's on-screen bounds.
     */
    fun isViewContains(view: View, rx: Float, ry: Float): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        return rx >= left && rx < left + view.width && ry >= top && ry < top + view.height
    }
}
