package com.misaren.fbrowser.view.guide

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import com.misaren.fbrowser.view.bubble.BubbleLayout

/**
 * A dimmed overlay over an activity that leaves one view lit and shows a layout next to it.
 */
class NoviceGuide private constructor(private val builder: Builder) {

    private var overlay: View? = null

    fun show() {
        if (overlay != null) return
        val activity = builder.relyActivity ?: builder.activity
        val guideView = GuideView(activity, builder.focusView, builder.radius)
        if (builder.layoutId != 0) {
            val content = LayoutInflater.from(activity).inflate(builder.layoutId, guideView, false)
            guideView.addView(content)
            builder.decorateInflate?.onInflate(this, content)
        }
        (activity.window.decorView as ViewGroup).addView(
            guideView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        overlay = guideView
    }

    fun dismiss() {
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }

    class Builder(internal val activity: Activity) {
        internal var focusView: View? = null
        internal var radius = 0f
        internal var relyActivity: Activity? = null
        internal var layoutId = 0
        internal var decorateInflate: DecorateInflate? = null

        fun focusView(view: View) = apply { focusView = view }

        /** The corner radius of the lit area around the focus view. */
        fun setRadius(radius: Float) = apply { this.radius = radius }

        /** The activity whose window the guide covers. */
        fun setRelyActivity(activity: Activity) = apply { relyActivity = activity }

        fun setLayout(@LayoutRes layoutId: Int, decorateInflate: DecorateInflate?) = apply {
            this.layoutId = layoutId
            this.decorateInflate = decorateInflate
        }

        fun build() = NoviceGuide(this)
    }

    /**
     * Draws the dim layer with a hole over the focus view and puts its child just below that hole, or above it.
     */
    @SuppressLint("ViewConstructor")
    private class GuideView(context: Context, private val focus: View?, private val radius: Float) :
        FrameLayout(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(153, 0, 0, 0) }
        private val hole = RectF()
        private val path = Path()

        init {
            setWillNotDraw(false)
            // The guide takes the touches meant for the screen below while it shows.
            isClickable = true
        }

        private fun locateFocus() {
            hole.setEmpty()
            val view = focus ?: return
            val own = IntArray(2).also { getLocationInWindow(it) }
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val left = (at[0] - own[0]).toFloat()
            val top = (at[1] - own[1]).toFloat()
            hole.set(left, top, left + view.width, top + view.height)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            locateFocus()
            val child = getChildAt(0) ?: return
            val x = (hole.centerX() - child.measuredWidth / 2f).toInt()
                .coerceIn(0, maxOf(0, width - child.measuredWidth))
            // Below the lit view, or above it where there is no room below.
            val above = !hole.isEmpty && hole.bottom + child.measuredHeight > height
            val y = when {
                hole.isEmpty -> (height - child.measuredHeight) / 2
                above -> maxOf(0, hole.top.toInt() - child.measuredHeight)
                else -> hole.bottom.toInt()
            }
            (child as? BubbleLayout)?.lookDown = above
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }

        override fun onDraw(canvas: Canvas) {
            path.reset()
            path.fillType = Path.FillType.EVEN_ODD
            path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            if (!hole.isEmpty) {
                val r = minOf(radius, hole.width() / 2, hole.height() / 2)
                path.addRoundRect(hole, r, r, Path.Direction.CW)
            }
            canvas.drawPath(path, paint)
        }
    }
}
