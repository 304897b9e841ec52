package com.misaren.fbrowser.web

import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView

/**
 * The two sides a tab screen implements: the [Observer] of TabsContainer's tabs and the
 * [WebListener] of the current tab's page events.
 */
interface TabSwitcher {

    interface Observer {
        fun switch(tab: Tab)
        fun addTab(tab: Tab)
        fun removeTab(index: Int)
        /** Called once the tabs are restored or created at start. */
        fun inited()
    }

    interface WebListener {
        fun onLongPress(url: String?, result: WebView.HitTestResult, e: MotionEvent)
        fun updateTitle(index: Int, title: String?)
        fun updateIcon(index: Int, icon: Bitmap?)
        fun onProgressChanged(view: WebView, newProgress: Int)
        fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?)
        fun onHideCustomView()
        fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        )
        fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?)
        fun onPageStart(view: WebView, url: String?, favicon: Bitmap?)
        fun onPageFinished(view: WebView?, url: String?)
        fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean)
    }
}
