/*
 * Hosts a single full-screen WebView page that loads the URL passed in the launch intent, with a
 * toolbar and a progress bar. The activity builds an FckWebView in code, attaches a chrome client
 * for progress, title, video poster and fullscreen video, and a view client for URL handling,
 * certificate errors, history updates and request interception. Every intercepted request goes
 * through interceptRequest, which blocks ads, records video URLs on the WebView and hands audio
 * URLs to MusicPlayer. Sniffed video and audio lists live on the WebView and are cleared by the
 * progress callback while a page is still loading.
 */
package com.misaren.fbrowser.ui.web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar

import com.misaren.fbrowser.R
import com.misaren.fbrowser.aspect.AroundActivity
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.web.FckWebView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.TabsContainer
import com.misaren.fbrowser.web.WebFullScreenHandler
import com.misaren.fbrowser.web.adblock.AdBlocker
import com.misaren.fbrowser.web.sniffer.SniffHelper
import com.misaren.fbrowser.web.sniffer.SniffVideoInfoData
import com.misaren.fbrowser.web.sniffer.audio.MusicPlayer

class WebViewActivity : BaseActivity() {

    companion object {
        private const val EXTRA_URL = "extra_url"

        /**
         * Launch the page this way so the URL ends up under EXTRA_URL, the key that onCreate reads
         * back.
         */
        fun start(context: Context, url: String) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            context.startActivity(intent)
        }
    }

    private lateinit var webView: FckWebView
    /**
     * Lazy, so the handler is created only when a page first asks for a custom (fullscreen) view.
     */
    private val fullScreenHandler by lazy {
        WebFullScreenHandler(this)
    }

    @AroundActivity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // The WebView is built in code rather than in the layout, so the lateinit field is set
        // here and must be assigned before any other member uses it.
        webView = FckWebView(this)
        val webContainer: FrameLayout = findViewById(R.id.layout_content)
        // Index 0 puts the WebView beneath any other children of the container.
        webContainer.addView(webView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Any callback below 100 drops what has been sniffed so far, so URLs recorded
                // early in a load can be wiped by a later progress tick of the same load.
                if (newProgress < 100 && webView.sniffVideoInfoData != null) {
                    webView.sniffVideoInfoData = null
                    webView.sniffVideoList.clear()
                }
                if (newProgress < 100 && webView.sniffAudioList.isNotEmpty()) {
                    webView.sniffAudioList.clear()
                }
                // The tip bar follows the sniffed video.
                SniffHelper.setupVideoTipView(webView)
                // Example: a new load reporting 10 while the bar is hidden shows it at 10, later
                // ticks such as 60 only move it, and 100 hides it again.
                if (newProgress < 100 && findViewById<ProgressBar>(R.id.progressbar).visibility == View.GONE) {
                    findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressbar).progress = newProgress
                } else if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.progressbar).progress = newProgress
                } else {
                    findViewById<ProgressBar>(R.id.progressbar).progress = newProgress
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                findViewById<Toolbar>(R.id.toolbar).title = title
            }

            // Falls back to the bundled poster image when the default gives none.
            override fun getDefaultVideoPoster(): Bitmap? {
                return super.getDefaultVideoPoster()
                    ?: BitmapFactory.decodeResource(
                        webView.resources,
                        R.drawable.video_poster
                    )
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                fullScreenHandler.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                fullScreenHandler.onHideCustomView()
            }
        }

        webView.webViewClient = object : WebViewClient() {

            // Returning true stops the WebView from loading the URL itself, so holdScheme's result
            // decides which links stay in the page.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return webView.holdScheme(url)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError?
            ) {
                handler.cancel() // 拒绝无效证书
            }

            // The script from TabsContainer is injected again on every history change, including
            // reloads.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                webView.postJavascript(TabsContainer.getInstance().jsFun, null)
            }

            // Both overloads of shouldInterceptRequest route to interceptRequest, the String form
            // for older platform versions and the request form for newer ones.
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                return interceptRequest(webView, url)
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                return interceptRequest(webView, request.url.toString())
            }
        }

        val url = intent.getStringExtra(EXTRA_URL)
        webView.loadUrl(url)
    }

    /**
     * WebView calls this off the main thread for each resource, and its result decides what is
     * loaded: an empty response for ads, otherwise null.
     */
    private fun interceptRequest(webView: FckWebView, url: String?): WebResourceResponse? {
        // 广告拦截
        if (SharedPreferenceBrowserStorage.getInstance().adBlockEnabled && url != null && AdBlocker.INSTANCE.isAd(url)) {
            // An empty text/plain body makes the blocked resource load as nothing instead of
            // failing.
            return WebResourceResponse(
                "text/plain",
                "UTF-8",
                TabsContainer.getInstance().emptyByteArrayInputStream
            )
        }

        // 视频嗅探
        if (SharedPreferenceBrowserStorage.getInstance().enabledSniffVideo && SniffHelper.isVideoUrl(
                url
            )
        ) {
            LogHelper.e("isVideoUrl", url)

            // 截取最后一个内嵌的 http 地址
            var tempUrl = url
            val index = tempUrl!!.lastIndexOf("http")
            if (index > 0) {
                tempUrl = tempUrl.substring(index)
                LogHelper.e("isVideoUrl-end", tempUrl)
            }

            // 保存视频资源地址
            if (webView.sniffVideoInfoData == null) {
                webView.sniffVideoInfoData = SniffVideoInfoData(tempUrl, 0)
            }

            // 保存嗅探视频列表
            if (!webView.sniffVideoList.contains(tempUrl)) {
                webView.sniffVideoList.add(tempUrl)
            }
        }

        // 音频嗅探
        if (SharedPreferenceBrowserStorage.getInstance().enabledSniffAudio && SniffHelper.isAudioUrl(
                url
            )
        ) {
            LogHelper.e("isAudioUrl", url)
            // Posted to the WebView's thread because the title and context are read from the
            // WebView, which must happen on the UI thread.
            webView.post {
                MusicPlayer.sniffAudio(
                    webView.context,
                    webView.title,
                    url!!
                    )

                // 保存嗅探音频列表
                if (!webView.sniffAudioList.contains(url)) {
                    webView.sniffAudioList.add(url)
                }
            }
        }

        // Null lets WebView fetch the resource normally, sniffed or not.
        return null
    }

    @AroundActivity
    override fun onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is
        // nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    @AroundActivity
    override fun onDestroy() {
        // The WebView is destroyed before the activity finishes its own teardown.
        webView.destroy()
        super.onDestroy()
    }
}
