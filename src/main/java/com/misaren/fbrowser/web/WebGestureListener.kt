/*
 * Forwards long presses to the web view's onLongPress handler, but not after a double tap event,
 * until onShowPress marks the next touch as a fresh press.
 */
package com.misaren.fbrowser.web

import android.view.GestureDetector
import android.view.MotionEvent

class WebGestureListener(private val webView: FckWebView) : GestureDetector.SimpleOnGestureListener() {
    private var longPress = true


    override fun onLongPress(e: MotionEvent) {
        if (longPress) webView.onLongPress?.invoke(e)
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        longPress = false
        return false
    }

    override fun onShowPress(e: MotionEvent) {
        longPress = true
    }
}
