/*
 * Runs one browser tab around an FckWebView. The tab installs a WebChromeClient and a
 * WebViewClient on the view, and these forward page events to webListener and saverListener, keyed
 * by tabCover.index. Every request goes through interceptRequest, which blocks ads and records
 * sniffed video and audio URLs on the view. The view may be null until createWebViewIfNull or
 * loadSnapshotUrl builds it from the weakly held activity, and destroy drops both listeners and
 * the view. If the system reclaims the renderer, the view is rebuilt in place and reloaded.
 */
package com.misaren.fbrowser.web

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.BrowsingHistory
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.web.adblock.AdBlocker
import com.misaren.fbrowser.web.download.WebDownloadListener
import com.misaren.fbrowser.web.permission.GeolocationPermissionsPrompter
import com.misaren.fbrowser.web.permission.WebPermissionsRequester
import com.misaren.fbrowser.web.sniffer.SniffHelper
import com.misaren.fbrowser.web.sniffer.SniffVideoInfoData
import com.misaren.fbrowser.web.sniffer.audio.MusicPlayer
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The activity is held weakly, so the tab does not keep it alive; every use goes through
 * activity.get() and copes with a null result. nightMode takes the stored preference at
 * construction time and is reapplied on each visited page.
 */
class Tab(
    private val activity: WeakReference<Activity>,
    var webView: FckWebView?,
    incognito: Boolean = false,
    var nightMode: Boolean = SharedPreferenceBrowserStorage.getInstance().nightMode
) {
    /**
     * Resolved only on the first history insert, so incognito tabs never touch the database.
     */
    private val appDatabase by lazy { AppDatabase.getInstance() }
    /**
     * Its index is the key passed in every listener and container call, and its incognito flag
     * gates favicons and history.
     */
    var tabCover: TabCover = TabCover()
    var webListener: TabSwitcher.WebListener? = null
    var saverListener: OnWebDoUpdateSnapshotListener? = null
    /**
     * Consumed in doUpdateVisitedHistory on the first visit to a page other than the incognito
     * page; it clears back history once and then resets itself.
     */
    var needClearHistoryAfterLoadUrl = false
    /**
     * A pending address that loadSnapshotUrl loads once and then clears.
     */
    var snapshotUrl: String? = null

    init {
        // Set before setupWebView runs, so callbacks from a view passed in already see the right
        // incognito state.
        tabCover.incognito = incognito
        if (webView != null) {
            setupWebView(webView!!)
        }
    }

    fun createWebViewIfNull() {
        // If the activity is gone, nothing is created and webView stays null.
        if (webView == null) activity.get()?.let {
            webView = FckWebView(it).apply(this::setupWebView)
        }
    }

    /**
     * Every callback here uses the webView parameter rather than the field, so after a rebuild the
     * old clients still refer to the old view; the new view gets its own clients through this same
     * method.
     */
    private fun setupWebView(webView: FckWebView) {
        webView.onLongPress = { motionEvent ->
            webListener?.onLongPress(webView.url, webView.hitTestResult, motionEvent)
        }
        webView.setDownloadListener(
            WebDownloadListener(
                activity,
                webView
            )
        )
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                Log.i("web", "onReceivedTitle")
                tabCover.title = title
                webListener?.updateTitle(tabCover.index, title)
                saverListener?.onReceivedTitle(tabCover.index, title)
            }

            override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
                super.onReceivedIcon(view, icon)
                // Incognito tabs keep no favicon and send none to the listener.
                if (!tabCover.incognito) {
                    tabCover.icon = icon
                    webListener?.updateIcon(tabCover.index, icon)
                }
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                webListener?.onProgressChanged(view, newProgress)
                // Any update below 100 clears the sniffed video data and list and the audio list,
                // and interceptRequest refills them as requests arrive. The video part is cleared
                // only when sniffVideoInfoData is set.
                if (newProgress < 100) {
                    if (webView.sniffVideoInfoData != null) {
                        webView.sniffVideoInfoData = null
                        webView.sniffVideoList.clear()
                    }
                    if (webView.sniffAudioList.isNotEmpty()) {
                        webView.sniffAudioList.clear()
                    }
                }
                Log.i("web", "onProgressChanged $newProgress")
                // The tip bar follows the sniffed video of the shown page.
                SniffHelper.setupVideoTipView(webView)
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback
            ) {
                // With no activity the prompt is skipped and the callback is never answered. The
                // cast assumes the activity is a FragmentActivity.
                activity.get()?.let {
                    GeolocationPermissionsPrompter.onGeolocationPermissionsShowPrompt(
                        it as FragmentActivity,
                        webView,
                        origin,
                        callback
                    )
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // This uses let, not a safe call: a null activity is not a FragmentActivity, so it
                // falls to super, which denies the request.
                activity.get().let {
                    if (it is FragmentActivity)
                        WebPermissionsRequester.onPermissionRequest(request, it)
                    else
                        super.onPermissionRequest(request)
                }
            }

            override fun onShowCustomView(
                view: View?,
                callback: CustomViewCallback?
            ) {
                super.onShowCustomView(view, callback)
                webListener?.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                webListener?.onHideCustomView()
            }

            override fun onShowFileChooser(
                webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // With a listener, true is returned because the listener now owns
                // filePathCallback. Without one, the default chooser behaviour applies.
                return webListener?.run {
                    onShowFileChooser(webView, filePathCallback, fileChooserParams)
                    true
                } ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }

            override fun getDefaultVideoPoster(): Bitmap? {
                // The bundled poster is used when WebView supplies none.
                return super.getDefaultVideoPoster()
                    ?: BitmapFactory.decodeResource(webView.resources, R.drawable.video_poster)
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // The default returns false, so requests to open a new window are not honoured.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }

            override fun onCloseWindow(window: WebView?) {
                // A page calling window.close() closes this whole tab through the container, by
                // index.
                TabsContainer.getInstance().close(tabCover.index)
            }

            override fun onJsConfirm(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                when {
                    // A message with this marker prefix asks to open an app; the dialog gets a
                    // title and shows the message with the prefix removed.
                    message.startsWith("x0a10") -> {
                        return activity.get()?.let {
                            MaterialAlertDialogBuilder(it)
                                .setTitle(R.string.site_request_open_app)
                                .setMessage(message.replace("x0a10", ""))
                                .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                                .setNegativeButton(android.R.string.no, null)
                                .setOnDismissListener {
                                    // The dismiss listener also covers back presses and taps
                                    // outside the dialog, so the script waiting on the confirm is
                                    // always answered.
                                    result.cancel()
                                }
                                .show()
                            true
                        } ?: run {
                            // With no activity the confirm answers false, and true is still
                            // returned so WebView shows no dialog of its own.
                            result.cancel()
                            true
                        }
                    }
                    // Ordinary confirms get a dialog only when the setting is on.
                    SharedPreferenceBrowserStorage.getInstance().enabledJsAlertConfirm -> {
                        return activity.get()?.let {
                            MaterialAlertDialogBuilder(it)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                                .setNegativeButton(android.R.string.no, null)
                                .setOnDismissListener {
                                    result.cancel()
                                }
                                .show()
                            true
                        } ?: run {
                            result.cancel()
                            true
                        }
                    }
                    else -> {
                        // When confirms are disabled, the page gets false at once and the shared
                        // return true below suppresses WebView's own dialog.
                        result.cancel()
                    }
                }
                return true
            }

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult
            ): Boolean {
                // Alerts follow the same setting as confirms.
                if (SharedPreferenceBrowserStorage.getInstance().enabledJsAlertConfirm) {
                    activity.get()?.let {
                        MaterialAlertDialogBuilder(it)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                            .setOnDismissListener {
                                result.cancel()
                            }
                            .show()
                        return true
                    }
                }
                // Reached when alerts are disabled or the activity is gone; the alert is dismissed
                // silently.
                result.cancel()
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Log.i("web", "shouldOverrideUrlLoading1")
                // The listener is told about every navigation, whether or not the DNT path takes
                // it over below.
                webListener?.shouldOverrideUrlLoading(view, request)
                // With DNT on, a main-frame navigation is cancelled and reissued with a DNT
                // header. Subframe requests go through unchanged.
                if (SharedPreferenceBrowserStorage.getInstance().dntEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.isForMainFrame) {
                    val headers = request.requestHeaders
                    headers?.put("DNT", "1")
                    // The request's headers are a copy: the page is loaded again with them, unless
                    // holdScheme hands the address to an app.
                    val url = request.url.toString()
                    // If the request carried no headers, the load goes out with none.
                    if (!webView.holdScheme(url)) view.loadUrl(url, headers.orEmpty())
                    return true
                }
                // The default, false, lets WebView load the URL itself.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                Log.i("web", "shouldOverrideUrlLoading2, $url")
                // This older overload lets holdScheme decide: true stops WebView from loading the
                // URL.
                return webView.holdScheme(url)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                Log.i("web", "onPageStarted")
                webListener?.onPageStart(view, url, favicon)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.i("web", "onPageFinished")
                webListener?.onPageFinished(view, url)
                super.onPageFinished(view, url)
                val settings = webView.settings
                // Only when the view runs with this exact desktop user agent string does the
                // finished page get the desktop-mode script.
                if (settings.userAgentString ==
                    "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.49 Safari/532.5"
                ) {
                    webView.postJavascript("applyToDesktopMode(true)", null)
                }
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                Log.i("web", "doUpdateVisitedHistory")
                // Reloads are not stored again as history.
                if (!isReload)
                    addHistory(view, url)
                // A new document loses scripts injected into the previous one, so night mode and
                // the container's two scripts are applied again on every visited page.
                webView.setNightMode(nightMode)
                webView.postJavascript(TabsContainer.getInstance().jsFun, null)
                webView.postJavascript(TabsContainer.getInstance().jsAd, null)
                // The saver hears of the visit before webListener does.
                saverListener?.doUpdateVisitedHistory(tabCover.index, url)
                webListener?.doUpdateVisitedHistory(view, url, isReload)
                // The incognito page is skipped, so the clear happens on the first real page after
                // it.
                if (needClearHistoryAfterLoadUrl && url != TabsContainer.INCOGNITO_URL) {
                    needClearHistoryAfterLoadUrl = false
                    view.clearHistory()
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val statusCode = errorResponse?.statusCode
                    if (statusCode == null || statusCode != 404) return
                }
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError?
            ) {
                // Every certificate error cancels the load, so such pages never show.
                handler.cancel()
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
            }

            override fun onFormResubmission(view: WebView?, dontResend: Message, resend: Message) {
                // The dialog cannot be cancelled, so exactly one of the two messages is sent and
                // WebView is never left waiting.
                MaterialAlertDialogBuilder(webView.context)
                    .setMessage(R.string.title_on_form_resubmission)
                    .setPositiveButton(android.R.string.yes) { dialog, _ ->
                        resend.sendToTarget()
                        dialog.cancel()
                    }
                    .setNegativeButton(android.R.string.no) { dialog, _ ->
                        dontResend.sendToTarget()
                        dialog.cancel()
                    }.setCancelable(false).show()
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                url: String?
            ): WebResourceResponse? {
                // Both overloads share interceptRequest; a null result lets WebView load the
                // resource normally.
                return interceptRequest(webView, url)
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                return interceptRequest(webView, request.url.toString())
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // 如果是 Android 8.0 (Oreo) 及更高版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // detail.didCrash() 返回 false 表示是系统主动回收
                    // 返回 true 表示是渲染进程真实崩溃
                    if (!detail.didCrash()) {
                        // Only the reclaimed case is recovered here; a true crash falls through to
                        // the end.
                        Log.e("TAB", "System killed the WebView rendering process to reclaim memory. Recreating...")

                        this@Tab.webView?.let { wv ->
                            // 1. 获取当前加载的 URL，方便重新加载
                            val url = wv.url
                            // 2. 获取 WebView 的父容器并把它移除
                            val parent = wv.parent as? ViewGroup
                            // The old view is removed from its container before it is destroyed,
                            // and its URL is read first, while it is still valid.
                            parent?.removeView(wv)

                            // 3. 彻底销毁旧的 WebView，释放残留资源
                            wv.destroy()

                            // 4. 清空引用，并重新创建 WebView
                            this@Tab.webView = null
                            // The new view gets fresh clients and listeners through setupWebView.
                            createWebViewIfNull()

                            // 5. 将全新的 WebView 重新添加回容器，并重新加载原始页面
                            parent?.addView(this@Tab.webView)
                            // A tab still on home (no URL) keeps its empty view.
                            if (url != null) this@Tab.webView?.loadUrl(url)
                            // The shown tab hands its new view to the screen.
                            if (TabsContainer.getInstance().get() == this@Tab) TabsContainer.getInstance().switch(tabCover.index)
                        }

                        // 返回 true 告诉系统已处理，App 不随之退出
                        return true
                    }
                }

                // 渲染进程崩溃
                Log.e("TAB", "The WebView rendering process crashed!")
                // Returning false leaves the crash unhandled, and the system then ends the app
                // process.
                return false
            }
        }
    }

    /**
     * Called once per resource request, off the main thread. It never returns a real body: it
     * gives the empty response for ads, and null otherwise after the sniffing side effects.
     */
    private fun interceptRequest(wv: FckWebView, url: String?): WebResourceResponse? {
        if (SharedPreferenceBrowserStorage.getInstance().adBlockEnabled && url != null &&
            AdBlocker.INSTANCE.isAd(url)
        ) {
            // A blocked ad gets an empty text response instead of the real resource.
            return WebResourceResponse(
                "text/plain", "UTF-8", TabsContainer.getInstance().emptyByteArrayInputStream
            )
        }
        if (SharedPreferenceBrowserStorage.getInstance().enabledSniffVideo &&
            SniffHelper.isVideoUrl(url)
        ) {
            LogHelper.e("isVideoUrl", url)
            val lastIndex = url!!.lastIndexOf("http")
            var formatUrl = url
            if (lastIndex > 0) {
                formatUrl = url.substring(lastIndex)
                LogHelper.e("isVideoUrl-end", formatUrl)
            }
            // The first video sniffed since the last reset becomes the tab's main video, at
            // position 0; later ones are only listed.
            if (wv.sniffVideoInfoData == null) {
                wv.sniffVideoInfoData = SniffVideoInfoData(formatUrl, 0)
            }
            // The list skips duplicates, compared after trimming.
            if (!wv.sniffVideoList.contains(formatUrl)) {
                wv.sniffVideoList.add(formatUrl)
            }
        }

        if (SharedPreferenceBrowserStorage.getInstance().enabledSniffAudio &&
            SniffHelper.isAudioUrl(url)
        ) {
            LogHelper.e("isAudioUrl", url)
            // Runs on WebView's IO thread: the player and its widget are set up on the main thread.
            val audioUrl = url!!
            // The player is called for every matching request, repeats included; only the list
            // below skips duplicates.
            wv.post { MusicPlayer.sniffAudio(wv.context, tabCover.title, audioUrl) }
            // Audio URLs are stored untrimmed, unlike video URLs.
            if (!wv.sniffAudioList.contains(url)) {
                wv.sniffAudioList.add(url)
            }
        }
        return null
    }

    fun destroy() {
        // The listeners are cleared first, so no callback reaches them during or after the
        // destroy.
        webListener = null
        saverListener = null
        // The view is destroyed but not removed from its parent here.
        webView?.let {
            it.destroy()
            webView = null
        }
    }

    fun addHistory(view: WebView?, url: String?) {
        // Incognito tabs, null views and empty URLs store nothing.
        if (!tabCover.incognito && view != null && !url.isNullOrEmpty()) {
            // The one-second delay gives the page time to set its title; the title is then read
            // from the view, and if it is still null nothing is saved.
            view.postDelayed({
                val title = view.title
                if (title != null) {
                    // The insert runs in a coroutine, away from the main thread.
                    GlobalScope.launch {
                        appDatabase.historyDao()
                            .insertHistory(arrayOf(BrowsingHistory(title = title, url = url)))
                    }
                }
            }, 1000L)
        }
    }

    /**
     * The view is created if needed, then any pending snapshot address is loaded exactly once.
     */
    fun loadSnapshotUrl() {
        createWebViewIfNull()
        if (!snapshotUrl.isNullOrEmpty()) {
            webView!!.loadUrl(snapshotUrl!!)
            // Cleared after loading, so a second call reloads nothing.
            snapshotUrl = null
        }
    }
}
