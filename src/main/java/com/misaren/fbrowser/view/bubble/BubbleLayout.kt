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
 * A speech bubble around its children, its arrow on the top edge pointing up at [setLookPosition].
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

    override fun onDraw(canvas: Canvas) {
        val look = if (lookPosition < 0) width / 2f else lookPosition.toFloat()
        val x = look.coerceIn(radius + arrowWidth / 2, width - radius - arrowWidth / 2)
        rect.set(0f, arrowHeight, width.toFloat(), height.toFloat())
        path.reset()
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)
        path.moveTo(x - arrowWidth / 2, arrowHeight)
        path.lineTo(x, 0f)
        path.lineTo(x + arrowWidth / 2, arrowHeight)
        path.close()
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }
}
