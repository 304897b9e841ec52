package com.misaren.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tracks the soft keyboard of an activity from the layout of its content view: the keyboard takes
 * the bottom of the window away from the visible frame.
 */
object KeyboardUtil {
    private const val PREFS_NAME = "keyboard"
    private const val PREF_KEYBOARD_HEIGHT = "pref_keyboard_height"

    /**
     * The last keyboard height seen, in px, kept across starts; 0 until the keyboard has shown once.
     */
    fun getKeyboardHeight(context: Context): Int =
        prefs(context).getInt(PREF_KEYBOARD_HEIGHT, 0)

    /**
     * Watches [activity]'s content view for as long as it lives and tells [target] of each change.
     */
    fun attach(activity: Activity, target: IPanelHeightTarget): ViewTreeObserver.OnGlobalLayoutListener {
        val content = activity.findViewById<View>(android.R.id.content)
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            private val frame = Rect()
            // What the window's bottom loses without the keyboard (a navigation bar, say).
            private var baseInset = Int.MAX_VALUE
            private var showing = false

            override fun onGlobalLayout() {
                content.getWindowVisibleDisplayFrame(frame)
                val rootHeight = content.rootView.height
                val inset = (rootHeight - frame.bottom).coerceAtLeast(0)
                baseInset = minOf(baseInset, inset)
                val height = inset - baseInset
                // A keyboard covers far more than any bar.
                val nowShowing = height > rootHeight / 5
                if (nowShowing && target.getHeight() != height) {
                    prefs(content.context).edit().putInt(PREF_KEYBOARD_HEIGHT, height).apply()
                    target.refreshHeight(height)
                }
                if (nowShowing != showing) {
                    showing = nowShowing
                    target.onKeyboardShowing(nowShowing)
                }
            }
        }
        content.viewTreeObserver.addOnGlobalLayoutListener(listener)
        return listener
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
