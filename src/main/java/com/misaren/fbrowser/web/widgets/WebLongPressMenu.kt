package com.misaren.fbrowser.web.widgets

import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.PopupMenu
import com.misaren.fbrowser.R

/**
 * The menu of a long press in a page, shown at the touch point: link items for a link, image
 * items for an image, and the page items always. The listener gets the item and the pressed
 * link or image address.
 */
object WebLongPressMenu {

    fun show(
        window: Window,
        url: String?,
        result: WebView.HitTestResult,
        e: MotionEvent,
        listener: (MenuItem, String?) -> Boolean
    ) {
        val decor = window.decorView as ViewGroup
        // A one-pixel anchor at the touch point, gone with the menu.
        val anchor = View(decor.context)
        decor.addView(anchor, FrameLayout.LayoutParams(1, 1).apply {
            leftMargin = e.rawX.toInt()
            topMargin = e.rawY.toInt()
        })
        val target = result.extra
        val link = result.type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
        val image = result.type == WebView.HitTestResult.IMAGE_TYPE ||
                result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
        PopupMenu(decor.context, anchor, Gravity.NO_GRAVITY).apply {
            inflate(R.menu.menu_web_long_press)
            menu.setGroupVisible(R.id.group_link, link && target != null)
            menu.setGroupVisible(R.id.group_image, image && target != null)
            setOnMenuItemClickListener { listener(it, target) }
            setOnDismissListener { decor.removeView(anchor) }
            show()
        }
    }
}
