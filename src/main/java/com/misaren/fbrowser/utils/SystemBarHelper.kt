package com.misaren.fbrowser.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

/**
 * Status bar helpers: draw content behind a (tinted) status bar, and make room for it in a top view.
 */
object SystemBarHelper {

    /** Lays the content behind the status bar, which gets black at [alpha] (0 = transparent). */
    fun immersiveStatusBar(activity: Activity, alpha: Float) {
        val window = activity.window
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        tintStatusBar(window, Color.TRANSPARENT, alpha)
    }

    /** Status bar colour: [color] with black laid over it at [alpha] (0 keeps the colour as is). */
    fun tintStatusBar(window: Window, color: Int, alpha: Float) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val keep = 1 - alpha
        window.statusBarColor = Color.argb((Color.alpha(color) * keep + 255 * alpha).toInt(), (Color.red(color) * keep).toInt(),
            (Color.green(color) * keep).toInt(), (Color.blue(color) * keep).toInt())
    }

    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Grows [view] by the status bar height and pads its top by as much, so its content sits below the bar. */
    fun setHeightAndPadding(context: Context, view: View) {
        val height = getStatusBarHeight(context)
        view.layoutParams?.let { lp ->
            if (lp.height > 0) lp.height += height
            else if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) view.minimumHeight += height
            view.layoutParams = lp
        }
        view.setPadding(view.paddingLeft, view.paddingTop + height, view.paddingRight, view.paddingBottom)
    }
}
