/*
 * Routes WebView download requests into DownloadHelper and may step the WebView back one page when
 * the helper invokes its callback. Both the activity and the view are held weakly, so either can
 * be gone when a call arrives, and each access checks for null first.
 */
package com.misaren.fbrowser.web.download

import android.app.Activity
import android.webkit.DownloadListener
import androidx.fragment.app.FragmentActivity
import com.misaren.fbrowser.download.DownloadHelper
import com.misaren.fbrowser.web.FckWebView
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLDecoder

class WebDownloadListener(
    private val activity: WeakReference<Activity>,
    webView: FckWebView
) : DownloadListener {

    private val webView = WeakReference(webView)

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // The activity is cast to FragmentActivity, so the listener must be given one.
        val act = activity.get() ?: return
        DownloadHelper.download(
            act as FragmentActivity,
            url,
            null,
            contentDisposition,
            mimetype
        ) {
            val view = this.webView.get()
            if (view != null && view.canGoBack()) {
                if (view.title == view.url) {
                    view.goBack()
                } else try {
                    if (view.title == URLDecoder.decode(view.url, "utf-8")) {
                        view.goBack()
                    }
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
