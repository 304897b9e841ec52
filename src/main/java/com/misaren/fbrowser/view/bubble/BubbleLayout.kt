package com.misaren.fbrowser.view.bubble

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.misaren.fbrowser.extension.dp

/**
 * A speech bubble around its children, its arrow on the top edge pointing up at [setLookPosition] (or on the
 * bottom edge, pointing down, with [lookDown]).
 */
class BubbleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val arrowHeight = 8f.dp
    private val arrowWidth = 16f.dp
    private val radius = 8f.dp
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()
    private val rect = RectF()
    private var lookPosition = -1

    init {
        setWillNotDraw(false)
        setPadding(paddingLeft, paddingTop + arrowHeight.toInt(), paddingRight, paddingBottom)
    }

    /** The arrow's horizontal centre, in pixels from the left edge; -1 centres it. */
    fun setLookPosition(position: Int) {
        lookPosition = position
    }

    /** Whether the arrow is on the bottom edge, pointing down (the bubble stands above what it points at). */
    var lookDown = false
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val look = if (lookPosition < 0) width / 2f else lookPosition.toFloat()
        val x = look.coerceIn(radius + arrowWidth / 2, width - radius - arrowWidth / 2)
        // The arrow's base edge, and the body on the other side of it.
        val base = if (lookDown) height - arrowHeight else arrowHeight
        if (lookDown) rect.set(0f, 0f, width.toFloat(), base) else rect.set(0f, base, width.toFloat(), height.toFloat())
        path.reset()
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)
        path.moveTo(x - arrowWidth / 2, base)
        path.lineTo(x, if (lookDown) height.toFloat() else 0f)
        path.lineTo(x + arrowWidth / 2, base)
        path.close()
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }
}
