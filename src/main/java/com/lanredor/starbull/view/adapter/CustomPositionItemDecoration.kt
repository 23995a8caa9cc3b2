/*
 * Draws a divider after each RecyclerView row whose view type is the deal item type, using the
 * theme's listDivider drawable. getItemOffsets reserves room for the line only under or beside
 * such rows. onDraw then paints the drawable into exactly that room. Both methods must therefore
 * use the same hasDivider test, or lines and gaps fall out of step.
 */
package com.lanredor.starbull.view.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.data.global.DealsItemType

/**
 * A list divider like DividerItemDecoration, drawn only after position and order rows
 * (DealsItemType.TYPE_ITEM), so headers and empty placeholders get no line. orientation is
 * LinearLayout.VERTICAL (1) or HORIZONTAL (0), as for DividerItemDecoration.
 */
class CustomPositionItemDecoration(context: Context, private val orientation: Int) :
    RecyclerView.ItemDecoration() {

    private val divider: Drawable?

    init {
        // Reads the theme's android:listDivider; if the theme defines none, divider stays null and
        // the decoration neither offsets nor draws anything.
        val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        divider = a.getDrawable(0)
        a.recycle()
    }

    /**
     * Rows being removed or not yet bound report NO_POSITION, and a stale position past the end is
     * rejected too, so getItemViewType is asked only about valid indexes.
     */
    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        val adapter = parent.adapter ?: return false
        if (position == RecyclerView.NO_POSITION || position >= adapter.itemCount) return false
        return adapter.getItemViewType(position) == DealsItemType.TYPE_ITEM.ordinal
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider
        if (d == null || !hasDivider(view, parent)) {
            outRect.set(0, 0, 0, 0)
            return
        }
        // For example, a vertical list with a 2px divider gets 2px of extra space below each item
        // row and none below other rows.
        if (orientation == LinearLayout.VERTICAL) {
            outRect.set(0, 0, 0, d.intrinsicHeight)
        } else {
            outRect.set(0, 0, d.intrinsicWidth, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        val bounds = Rect()
        c.save()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent)) continue
            parent.getDecoratedBoundsWithMargins(child, bounds)
            if (orientation == LinearLayout.VERTICAL) {
                // Adding translationY keeps the line attached to its row while the row animates.
                val bottom = bounds.bottom + Math.round(child.translationY)
                d.setBounds(parent.paddingLeft, bottom - d.intrinsicHeight, parent.width - parent.paddingRight, bottom)
            } else {
                val right = bounds.right + Math.round(child.translationX)
                d.setBounds(right - d.intrinsicWidth, parent.paddingTop, right, parent.height - parent.paddingBottom)
            }
            d.draw(c)
        }
        c.restore()
    }
}
