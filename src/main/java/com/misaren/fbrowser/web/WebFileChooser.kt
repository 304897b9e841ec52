/*
 * Connects a page's file request to a system picker and back. onShowFileChooser keeps the page's
 * callback and starts a GET_CONTENT chooser for a result. The activity must forward its results to
 * onActivityResult, which answers that callback with the picked uris, or null, and then clears it.
 */
package com.misaren.fbrowser.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * A page's `<input type=file>`: opens a picker and hands the chosen files back to the page.
 */
class WebFileChooser(private val activity: Activity) {

    companion object {
        /**
         * onActivityResult compares against this to tell the chooser's result from the activity's
         * other results.
         */
        private const val REQUEST_CODE = 1205
    }

    /**
     * The page's waiting callback, null while no chooser is open; only one is held at a time.
     */
    private var callback: ValueCallback<Array<Uri>>? = null

    fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        // A chooser still open is answered with nothing first.
        callback?.onReceiveValue(null)
        callback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(fileChooserParams?.acceptTypes?.firstOrNull { it.isNotBlank() } ?: "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            // With no app to pick from, the page is answered at once so its input is not left
            // waiting.
            callback?.onReceiveValue(null)
            callback = null
        }
    }

    /** True when the result was the chooser's. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        // A cancelled or empty result answers null. Several picks arrive in clipData, a single one
        // in data.
        val uris = if (resultCode != Activity.RESULT_OK || data == null) null else {
            data.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: data.data?.let { arrayOf(it) }
        }
        callback?.onReceiveValue(uris)
        callback = null
        return true
    }
}
