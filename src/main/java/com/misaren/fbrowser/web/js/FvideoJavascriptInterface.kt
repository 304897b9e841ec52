/*
 * Reports video-tag events from a short-video page. Only notifyHasVideoTag acts on them: it sends
 * "event_has_video" with the view and its position. The other callbacks only log. The WebView is
 * held weakly, so no event is sent once the view is gone.
 */
package com.misaren.fbrowser.web.js

import android.webkit.JavascriptInterface
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.ui.shortvideo.ShortVideoPageItem
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.web.FckWebView
import java.lang.ref.WeakReference

class FvideoJavascriptInterface(webView: FckWebView, private val position: Int) {

    private val weakWebView = WeakReference(webView)

    fun log(msg: String) {
        LogHelper.e("console", msg)
    }

    @JavascriptInterface
    fun notifyHasVideoTag() {
        log("has video")
        weakWebView.get()?.apply {
            // Pairs the view with the position given at construction, so the event names both the
            // page and its index.
            sendEvent("event_has_video", ShortVideoPageItem(this, position))
        }
    }

    @JavascriptInterface
    fun notifyVideoLoad(src: String, duration: Int) {
        log("video load")
    }

    @JavascriptInterface
    fun notifyVideoPlayed(src: String, duration: Int, currentTime: Int, volume: Int, currentSrc: String) {
        log("video:  >>>>>> Play video >>>>>>> volume:" + volume)
    }

    @JavascriptInterface
    fun notifyVideoPaused() {
        log("video pause")
    }

    @JavascriptInterface
    fun notifyVideoTimeUpdate(currentTime: Int, duration: Int) {
        log("video: currentTime: $currentTime, duration: $duration")
    }
}
