package com.brivitor.earthquakewarning.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves room under every row and draws a line of the given colour and height there, inset by the
 * padding on the left and the right.
 */
class DividerDecoration private constructor(
    private val height: Int,
    private val padding: Int,
    color: Int
) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, height)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = (parent.paddingLeft + padding).toFloat()
        val right = (parent.width - parent.paddingRight - padding).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + child.translationY
            c.drawRect(left, top, right, top + height, paint)
        }
    }

    /** Height and padding are dimension resources; the line is 1 px of light grey by default. */
    class Builder(private val context: Context) {
        private var color = Color.LTGRAY
        private var height = 1
        private var padding = 0

        fun setColor(color: Int) = apply { this.color = color }

        fun setHeight(@DimenRes id: Int) = apply { height = context.resources.getDimensionPixelSize(id) }

        fun setPadding(@DimenRes id: Int) = apply { padding = context.resources.getDimensionPixelSize(id) }

        fun build() = DividerDecoration(height, padding, color)
    }
}
