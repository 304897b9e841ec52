/*
 * Drives a floating button from the play state and from touch. play() and stop() switch the icon's
 * selected look and start or stop a rotation animator. onTouchEvent tells a drag from a tap by the
 * system touch slop. A drag moves the view by the finger's raw offset from where it went down and
 * gives the final x and y to the move listener on release. A tap goes through performClick, which
 * opens MusicExpandDialog at the button's position.
 */
package com.misaren.fbrowser.web.sniffer.audio

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.misaren.fbrowser.R
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.ui.MainActivity
import kotlin.math.hypot

/**
 * The floating music button over the screen: it turns while playing, can be dragged (the new
 * position goes to the move listener), and a tap opens the list of the page's sniffed audio.
 */
class MusicFloatingView(activity: Activity) : FrameLayout(activity) {

    private val icon = ImageView(activity).apply {
        val padding = 12f.dp.toInt()
        setPadding(padding, padding, padding, padding)
        setImageResource(R.drawable.ic_music)
        setBackgroundResource(R.drawable.bg_music_floating)
    }
    /**
     * One full turn every 3 s at a steady speed, repeated without end.
     */
    private val turning = ObjectAnimator.ofFloat(icon, View.ROTATION, 0f, 360f).apply {
        duration = 3000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
    }
    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    /**
     * Gets the view's x and y after a drag ends; while unset, drags still move the view but report
     * nothing.
     */
    private var onMoveListener: ((Float, Float) -> Unit)? = null
    /**
     * The raw screen point of the down event and the view's x and y at that moment. Moves are
     * measured from these, so the view keeps its offset under the finger.
     */
    private var downX = 0f
    private var downY = 0f
    private var startX = 0f
    private var startY = 0f
    private var dragging = false

    init {
        val size = 48f.dp.toInt()
        addView(icon, LayoutParams(size, size))
    }

    /** The playing look. */
    fun play() {
        icon.isSelected = true
        // Calling play() again while it turns does not restart the turn.
        if (!turning.isStarted) turning.start()
    }

    /** The idle look. */
    fun stop() {
        icon.isSelected = false
        turning.cancel()
        icon.rotation = 0f
    }

    fun setOnMoveListener(listener: (Float, Float) -> Unit) {
        onMoveListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                startX = x
                startY = y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                // Once past the slop, the gesture stays a drag until the next down. With a slop of
                // 8 px, a move to 6 px and then to 10 px from the down point turns dragging on.
                if (!dragging && hypot(dx, dy) > touchSlop) dragging = true
                if (dragging) {
                    x = startX + dx
                    y = startY + dy
                }
            }
            // A release that never crossed the slop counts as a tap.
            MotionEvent.ACTION_UP -> if (dragging) onMoveListener?.invoke(x, y) else performClick()
        }
        // Taking every event keeps the rest of the gesture coming to this view.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        // The button moves between activities: the list opens over the one it is shown in.
        val host = (parent as? View)?.context ?: context
        MusicExpandDialog(host).setPosition(x, y).apply {
            // In MainActivity the list holds the page's sniffed audio. Elsewhere it holds the
            // playing item's url, or is empty when nothing plays.
            audios = (host as? MainActivity)?.currentSniffAudio ?: listOfNotNull(MusicPlayer.musicItem?.url)
        }.show()
        return true
    }
}
