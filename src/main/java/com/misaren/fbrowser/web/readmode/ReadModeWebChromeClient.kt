/*
 * Forwards each WebView load-progress update, from 0 to 100, to the shared ReadModeHandler
 * instance.
 */
package com.misaren.fbrowser.web.readmode

import android.webkit.WebChromeClient
import android.webkit.WebView

class ReadModeWebChromeClient : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The reporting view is not consulted.
        ReadModeHandler.INSTANCE.setProgress(newProgress)
    }

}
