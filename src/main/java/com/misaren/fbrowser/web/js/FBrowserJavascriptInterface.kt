/*
 * Lets page scripts, under the name "fbrowser", report console output, text selection, media tags,
 * form submissions and read-mode extraction back to a FckWebView. Most callbacks write fields on
 * that view, such as sniffVideoList, submitData, readModeData and canReadMode, or forward to
 * singletons such as ReadModeHandler, Translator and MusicPlayer. Work that touches the view's
 * touch or selection state is posted to the view's thread. loadFormData blocks briefly while the
 * current URL is read on that thread.
 */
package com.misaren.fbrowser.web.js

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.HostFormData
import com.misaren.fbrowser.utils.AesCryptUtil
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.web.FckWebView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.TabsContainer
import com.misaren.fbrowser.web.readmode.ReadModeData
import com.misaren.fbrowser.web.readmode.ReadModeHandler
import com.misaren.fbrowser.web.sniffer.SniffVideoInfoData
import com.misaren.fbrowser.web.sniffer.audio.MusicPlayer
import com.misaren.fbrowser.web.translate.Translator
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class FBrowserJavascriptInterface(webView: FckWebView) {

    private val weakWebView = WeakReference(webView)
    /**
     * Read once at construction, while the constructor argument still holds the view, so every
     * later call uses this same instance.
     */
    private val webView: FckWebView? = weakWebView.get()

    @JavascriptInterface
    fun log(msg: String) {
        LogHelper.e("console", msg)
    }

    @JavascriptInterface
    fun onDOMContentLoaded() {
        log("onDOMContentLoaded")
    }

    @JavascriptInterface
    fun onPageLoaded() {
        log("onPageLoaded")
    }

    // Simulates a long press at (x, y): down, a short move, then up after 700 ms
    @JavascriptInterface
    fun sendLongPress(x: Int, y: Int) {
        log("sendLongPress：$x - $y")
        // Called on the JavaBridge thread: the touches are dispatched on the view's thread.
        webView?.apply { post {
            // Long press handling stays switched off for the whole synthetic gesture and is
            // switched back on only in the delayed block, 700 ms later.
            enableLongPress = false

            val mX = x.toFloat()
            val mY = y.toFloat()
            val downAt = SystemClock.uptimeMillis()
            val downMotion =
                MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, mX, mY, 0)
            dispatchTouchEvent(downMotion)

            // The move comes 20 ms after the down and shifts x by 20 px, and all three events
            // share downAt as the gesture start.
            var moveAt = downAt + 20
            val moveMotion = MotionEvent.obtain(
                downAt,
                moveAt,
                MotionEvent.ACTION_MOVE, mX + 20, mY, 0
            )
            dispatchTouchEvent(moveMotion)
            // The up event is stamped downAt + 700 and sent from the 700 ms postDelayed block, so
            // its timestamp matches roughly when it is dispatched.
            val upMotion =
                MotionEvent.obtain(downAt, downAt + 700, MotionEvent.ACTION_UP, mX, mY, 0)
            postDelayed({
                dispatchTouchEvent(upMotion)
                // hasTextSelected is set by onSelectTextChange; if the gesture selected nothing, a
                // word at the same point is selected directly.
                if (!hasTextSelected) {
                    selectWordAt(mX, mY)
                }
                enableLongPress = true
            }, 700)
        } }
    }

    @JavascriptInterface
    fun onSelectTextChange(text: String, tk: String) {
        webView?.also {
            it.post {
                // The flag is written on the view's thread, while the translation starts straight
                // from the calling thread with the token tk.
                it.hasTextSelected = text.isNotEmpty()
            }
            Translator.translate(it, text, tk)
        }
    }

    @JavascriptInterface
    fun notifyHasVideoTag() {
        log("has video")
    }

    @JavascriptInterface
    fun notifyVideoLoad(src: String, duration: Int) {
        log("notifyVideoLoad： src: $src , duration: $duration")
        if (!SharedPreferenceBrowserStorage.getInstance().enabledSniffVideo)
            return
        if (!src.startsWith("http"))
            return
        webView?.apply {
            sniffVideoInfoData = SniffVideoInfoData(src, duration)

            // sniffVideoInfoData always holds the latest source, even a repeated one, while
            // sniffVideoList gains each source only once.
            if (src.isNotEmpty() && !sniffVideoList.contains(src)) {
                sniffVideoList.add(src)
            }
        }
    }

    @JavascriptInterface
    fun notifyVideoPlayed(src: String, duration: Int, currentTime: Int, volume: Int, currentSrc: String) {
        log("notifyVideoPlayed: src: $src, duration: $duration, currentTime: $currentTime, volume:$volume, currentSrc: $currentSrc")
        if (!SharedPreferenceBrowserStorage.getInstance().enabledSniffVideo)
            return
        if (!src.startsWith("http"))
            return
        // Applies the same setting check, prefix filter and recording as notifyVideoLoad;
        // currentTime, volume and currentSrc only reach the log.
        webView?.apply {
            sniffVideoInfoData = SniffVideoInfoData(src, duration)

            if (src.isNotEmpty() && !sniffVideoList.contains(src)) {
                sniffVideoList.add(src)
            }
        }
    }

    @JavascriptInterface
    fun notifyVideoPaused() {
        log("video pause")
    }

    @JavascriptInterface
    fun notifyVideoTimeUpdate(currentTime: Int, duration: Int) {
        log("video: currentTime: $currentTime, duration: $duration")
    }

    @JavascriptInterface
    fun onSubmitData(host: String, data: String) {
        log("submit data: $host")
        // The data is encrypted through AesCryptUtil with the host as first argument, the same
        // host loadFormData later passes to decrypt, and is kept on the view as submitData.
        webView?.submitData = HostFormData(0, host, AesCryptUtil.encrypt(host, data))
    }

    @JavascriptInterface
    fun loadFormData(host: String): String {
        log("loadFormData: $host")
        val pageHost = currentPageHost() ?: return ""
        // The argument may carry a port, so only the part before ':' must match the page host,
        // ignoring case: "Example.com:8080" matches a page on "example.com". A mismatch or an
        // unknown page host yields "".
        if (!host.substringBefore(':').equals(pageHost, ignoreCase = true))
            return ""
        // A missing row, or a row whose data is null, falls through to the empty string.
        AppDatabase.getInstance().hostFormData().load(host)?.also {
            return AesCryptUtil.decrypt(host, it.data ?: return@also)
        }
        return ""
    }

    private fun currentPageHost(): String? {
        val view = webView ?: return null
        // The URL is read inside a FutureTask posted to the view's thread, since WebView getters
        // belong on that thread.
        val task = FutureTask(Callable<String?> { view.url?.let { Uri.parse(it).host } })
        view.post(task)
        return try {
            // Waits at most one second; a timeout, interruption or failure in the task yields
            // null, which makes loadFormData return "".
            task.get(1, TimeUnit.SECONDS)
        } catch (e: Exception) {
            null
        }
    }

    @JavascriptInterface
    fun autoSavePasswd(): Boolean {
        log("autoSavePasswd")
        return SharedPreferenceBrowserStorage.getInstance().autoSaveFormData
    }

    @JavascriptInterface
    fun isInMarkAdMode(): Boolean {
        return TabsContainer.getInstance().inMarkAdMode
    }

    @JavascriptInterface
    fun recordReadModeData(
        title: String,
        url: String,
        content: String,
        indexUrl: String,
        nextPageUrl: String
    ) {
        webView?.readModeData = ReadModeData(title, url, content, indexUrl, nextPageUrl)
        ReadModeHandler.INSTANCE.notifyFetchData()
    }

    @JavascriptInterface
    fun noReadModeData() {
        // Clears any earlier extraction before ReadModeHandler is told that loading finished
        // without read-mode content.
        webView?.readModeData = null
        ReadModeHandler.INSTANCE.notifyLoadFinish()
    }

    @JavascriptInterface
    fun setReadModeStatus(canReadMode: Boolean) {
        webView?.canReadMode = canReadMode
    }

    @JavascriptInterface
    fun notifyHasAudioTag() {
        log("has audio")
    }

    @JavascriptInterface
    fun notifyAudioLoad(src: String, duration: Int) {
        log("audio,  src=$src, duration= $duration")
    }

    @JavascriptInterface
    fun notifyAudioPlayed(src: String, duration: Int, currentTime: Int) {
        if (!SharedPreferenceBrowserStorage.getInstance().enabledSniffAudio)
            return
        webView?.also {
            // Runs only when audio sniffing is enabled and passes the page title with src on the
            // view's thread; duration and currentTime are not forwarded.
            it.post {
                MusicPlayer.sniffAudio(it.context, it.title, src, false)
            }
        }
    }

    companion object {
        const val TAG = "fbrowser"
        /**
         * Each call registers a new instance for the given view under TAG, so page scripts reach
         * it as window.fbrowser.
         */
        fun addJavascriptInterface(webView: FckWebView) {
            webView.addJavascriptInterface(FBrowserJavascriptInterface(webView), TAG)
        }
    }
}
