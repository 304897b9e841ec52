/*
 * Serves a read-mode page with content, settings and commands under the script name "Feadmode".
 * Content comes from ReadModeHandler as a JSON string. Navigation, exit, collect and status calls
 * go back to that handler, and display settings are read from SharedPreferenceBrowserStorage. The
 * class keeps no state of its own, and each call reads the singletons afresh.
 */
package com.misaren.fbrowser.web.js

import android.content.Intent
import android.webkit.JavascriptInterface
import com.github.florent37.application.provider.ActivityProvider
import com.misaren.fbrowser.ui.base.BaseBackToMainActivity
import com.misaren.fbrowser.ui.book.BookshelfActivity
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.utils.Utils
import com.misaren.fbrowser.web.FckWebView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.readmode.ReadModeHandler
import org.json.JSONObject

class ReadModeJavascriptInterface {

    @JavascriptInterface
    fun fetchCacheDataWithJson(): String? {
        // Returns null rather than an empty object when the handler has no data.
        val data = ReadModeHandler.INSTANCE.getReadModeData() ?: return null
        return JSONObject().also {
            // The id comes from the URL's UTF-8 bytes through Utils.toHex, so the same URL always
            // gets the same id.
            it.put("id", Utils.toHex(data.url.toByteArray()))
            it.put("url", data.url)
            it.put("title", data.title)
            it.put("data", data.content)
            // The nextPage field is exported under the key "next_url".
            it.put("next_url", data.nextPage)
        }.toString()
    }

    @JavascriptInterface
    fun exitReadMode() {
        ReadModeHandler.INSTANCE.exit()
    }

    @JavascriptInterface
    fun startNewPreload(nextUrl: String) {
        ReadModeHandler.INSTANCE.loadNextUrl(nextUrl)
    }

    @JavascriptInterface
    fun getReadModeBgColor(): String {
        // Night mode gives a dark grey background and otherwise white, both as CSS rgb() strings.
        return if (SharedPreferenceBrowserStorage.getInstance().nightMode) "rgb(26, 26, 26)" else "rgb(255, 255, 255)"
    }

    @JavascriptInterface
    fun getReadModeZoom(): Int {
        // fontScale becomes a truncated percentage: 1.5 gives 150, and 0.875 gives 87.
        return (SharedPreferenceBrowserStorage.getInstance().fontScale * 100).toInt()
    }

    @JavascriptInterface
    fun readNextChapter() {
        LogHelper.e(TAG, "readNextChapter")
        ReadModeHandler.INSTANCE.readNextChapter()
    }

    @JavascriptInterface
    fun collect() {
        ReadModeHandler.INSTANCE.collect()
    }

    @JavascriptInterface
    fun openBookshelf() {
        // Does nothing when no activity is current; otherwise the bookshelf starts from that
        // activity.
        ActivityProvider.getCurrentActivity()?.also {
            val intent = Intent(it, BookshelfActivity::class.java)
            // Marks the launch as not coming from the home screen.
            intent.putExtra(BaseBackToMainActivity.EXTRA_FROM_HOME, false)
            it.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun getCollectStatus() = ReadModeHandler.INSTANCE.isCollect

    companion object {
        private const val TAG = "Feadmode"

        fun addJavascriptInterface(webView: FckWebView) {
            webView.addJavascriptInterface(ReadModeJavascriptInterface(), TAG)
        }
    }
}
