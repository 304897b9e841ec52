/*
 * Shows a web page's fullscreen view, such as a playing video, over the whole activity window and
 * restores the normal window afterwards. onShowCustomView keeps the view and its callback, adds
 * the view to the decor view and calls setFullscreen(true). onHideCustomView undoes those steps
 * and notifies the callback. A non-null customView is the only sign that fullscreen is active, so
 * hiding without it does nothing. When the view wraps a focused VideoView, a shared listener ends
 * fullscreen once playback finishes.
 */
package com.misaren.fbrowser.web

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.VideoView

import com.misaren.fbrowser.view.theme.NightModeColorUtils

class WebFullScreenHandler(private val activity: Activity) {
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var videoView: VideoView? = null
    /**
     * Drops all state without notifying the callback and without restoring window flags or
     * orientation; the view is removed from whichever parent holds it.
     */
    fun destroy() {
        customView?.let {
            if (it.parent != null) {
                (it.parent as ViewGroup).removeView(it)
            }
            customView = null
        }
        customViewCallback = null
        videoView?.let {
            it.setOnCompletionListener(null)
            it.setOnErrorListener(null)
            videoView = null
        }
    }

    fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        // A null view is ignored, so the callback is never stored and never told the view was
        // hidden.
        if (view == null) {
            return
        }
        customView = view
        customViewCallback = callback
        val decorView = activity.window.decorView as ViewGroup
        // Added straight to the decor view with match-parent size so it covers the page and all
        // other content.
        decorView.addView(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        customView?.keepScreenOn = true
        customView?.setBackgroundColor(Color.BLACK)
        setFullscreen(true)
        //全屏播放视频横屏
        if (view is FrameLayout) {
            // Only the focused child is checked; a VideoView that is not focused gets no listener
            // and stays until the page or user hides it.
            if (view.focusedChild is VideoView) {
                videoView = view.focusedChild as VideoView
                videoView?.apply {
                    setOnErrorListener(videoCompletionErrorListener)
                    setOnCompletionListener(videoCompletionErrorListener)
                }
            }
        }
    }

    fun onHideCustomView() {
        if (customView == null) {
            return
        }
        val decorView = activity.window.decorView as ViewGroup
        decorView.removeView(customView)
        setFullscreen(false)
        customView = null
        // Tells the page it left fullscreen (also when the video ended here).
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        videoView?.apply {
            setOnCompletionListener(null)
            setOnErrorListener(null)
            videoView = null
        }
    }

    /**
     * Entering clears the force-not-fullscreen flag, sets FLAG_FULLSCREEN and hides the status and
     * navigation bars, adding sticky immersive mode from KitKat on. Leaving reverses the window
     * flags and sets the status bar style from the inverse of the stored night mode setting.
     */
    private fun setFullscreen(fullscreen: Boolean) {
        val decorView = activity.window.decorView
        val window = activity.window
        if (fullscreen) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val uiOptions =
                    (View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                decorView.systemUiVisibility = uiOptions

            } else {
                val uiOptions =
                    (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                decorView.systemUiVisibility = uiOptions
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            NightModeColorUtils.setStatusBarDarkMode(
                window,
                !SharedPreferenceBrowserStorage.getInstance().nightMode
            )
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
            )
        }
        // Entering requests landscape and leaving requests portrait, whichever way the screen is
        // turned now.
        if (fullscreen) {
            activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE //横向(将屏幕设置成横向)
        } else {
            activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT //竖向(将屏幕设置成竖向)
        }
    }

    /**
     * One object serves as both listeners. onError returns false, which by MediaPlayer's contract
     * means the error is unhandled and onCompletion follows, so an error also leaves fullscreen.
     */
    private val videoCompletionErrorListener =
        object : MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
            override fun onCompletion(mp: MediaPlayer) {
                onHideCustomView()
            }

            override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                return false
            }
        }

}
