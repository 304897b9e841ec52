package com.misaren.fbrowser.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.misaren.fbrowser.extension.dp

/**
 * Draws one short line per page along the bottom of a pager, the current page's line highlighted.
 */
class LinePagerIndicatorDecoration : RecyclerView.ItemDecoration() {
    private val lineWidth = 16f.dp
    private val gap = 8f.dp
    private val bottom = 32f.dp
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 3f.dp
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: return
        if (count == 0) return
        val current = (parent.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition()
            ?.takeIf { it != RecyclerView.NO_POSITION }
            ?: (parent.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        val total = count * lineWidth + (count - 1) * gap
        var x = (parent.width - total) / 2
        val y = parent.height - bottom
        for (i in 0 until count) {
            paint.color = if (i == current) Color.WHITE else Color.argb(102, 255, 255, 255)
            c.drawLine(x, y, x + lineWidth, y, paint)
            x += lineWidth + gap
        }
    }
}
