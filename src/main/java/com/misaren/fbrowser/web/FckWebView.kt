package com.misaren.fbrowser.web

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.HostFormData
import com.misaren.fbrowser.web.dialog.OpenSchemeHelper
import com.misaren.fbrowser.web.js.FBrowserJavascriptInterface
import com.misaren.fbrowser.web.readmode.ReadModeData
import com.misaren.fbrowser.web.sniffer.SniffVideoInfoData
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The browser's WebView: the settings from SharedPreferenceBrowserStorage, the `fbrowser` page
 * interface, long press through [WebGestureListener], app schemes handed to [OpenSchemeHelper],
 * and what the page tells about itself (sniffed media, read mode, submitted form data). The sniff
 * fields are written from WebView's IO threads and the JavaBridge thread, so they are thread-safe.
 */
@SuppressLint("SetJavaScriptEnabled")
class FckWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    companion object {
        private val WEB_SCHEMES = setOf("http", "https", "file", "about", "javascript", "data", "blob", "view-source")
    }

    var onLongPress: ((MotionEvent) -> Unit)? = null
    var enableLongPress = true
    var hasTextSelected = false

    @Volatile
    var sniffVideoInfoData: SniffVideoInfoData? = null
    val sniffVideoList: MutableList<String> = CopyOnWriteArrayList()
    val sniffAudioList: MutableList<String> = CopyOnWriteArrayList()

    @Volatile
    var readModeData: ReadModeData? = null

    var canReadMode = false
        set(value) {
            field = value
            sendEvent("read_mode_status_change", this)
        }

    /** The form data the page submitted, saved for its host when autoSaveFormData is on. */
    var submitData: HostFormData? = null
        set(value) {
            field = value
            if (value != null && SharedPreferenceBrowserStorage.getInstance().autoSaveFormData) {
                GlobalScope.launch(Dispatchers.IO) { AppDatabase.getInstance().hostFormData().insert(value) }
            }
        }

    private val gestureDetector = GestureDetector(context, WebGestureListener(this))

    init {
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        applySettings()
        FBrowserJavascriptInterface.addJavascriptInterface(this)
    }

    /** Applies the stored browser settings; TabsContainer calls it again when they change. */
    fun applySettings() {
        val storage = SharedPreferenceBrowserStorage.getInstance()
        settings.javaScriptEnabled = storage.javaScriptEnabled
        settings.blockNetworkImage = storage.blockNetworkImage
        settings.userAgentString = storage.userAgent
        settings.textZoom = (storage.fontScale * 100).toInt()
        settings.setGeolocationEnabled(storage.geolocationEnabled)
        CookieManager.getInstance().setAcceptCookie(storage.acceptCookie)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, storage.acceptThirdPartyCookies)
    }

    /** The addresses the browser loads carry the Do-Not-Track header while dntEnabled is on. */
    override fun loadUrl(url: String) {
        if (SharedPreferenceBrowserStorage.getInstance().dntEnabled) super.loadUrl(url, mapOf("DNT" to "1")) else super.loadUrl(url)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (enableLongPress) gestureDetector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    /**
     * True when the address is not a web page: it is handed to another app (asking first), and
     * the view does not load it.
     */
    fun holdScheme(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme in WEB_SCHEMES) return false
        OpenSchemeHelper.tryToOpen(context, uri, this.url ?: url, title ?: "")
        return true
    }

    fun postJavascript(script: String, callback: ValueCallback<String>? = null) {
        post { evaluateJavascript(script, callback) }
    }

    /** Darkens the page with a style sheet, or removes it. */
    fun setNightMode(nightMode: Boolean) {
        postJavascript(
            "(function(){var s=document.getElementById('fb_night');if($nightMode){if(!s){s=document.createElement('style');" +
                    "s.id='fb_night';s.innerHTML='html{filter:invert(90%) hue-rotate(180deg);background:#fff}img,video{filter:invert(100%) hue-rotate(180deg)}';" +
                    "document.documentElement.appendChild(s)}}else if(s){s.parentNode.removeChild(s)}})()"
        )
    }

    /** Empties the shown page before another address is loaded in its place. */
    fun clearBody() {
        stopLoading()
        postJavascript("document.body&&(document.body.innerHTML='')")
    }

    /** Free copy: lets the page's text be selected, then presses at (x, y) to start a selection. */
    fun selectText(x: Float, y: Float) {
        postJavascript(
            "(function(){var s=document.createElement('style');s.innerHTML='*{-webkit-user-select:text!important;user-select:text!important}';" +
                    "document.documentElement.appendChild(s);window.${FBrowserJavascriptInterface.TAG}.sendLongPress(${x.toInt()},${y.toInt()})})()"
        )
    }

    /** Selects the word at (x, y), in view pixels. */
    fun selectWordAt(x: Float, y: Float) {
        val density = resources.displayMetrics.density
        postJavascript(
            "(function(){var r=document.caretRangeFromPoint(${x / density},${y / density});if(!r)return;" +
                    "var s=window.getSelection();s.removeAllRanges();s.addRange(r);" +
                    "if(s.modify){s.modify('move','backward','word');s.modify('extend','forward','word')}})()"
        )
    }
}
