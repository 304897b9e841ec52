package com.misaren.fbrowser.web

import android.util.Patterns
import android.webkit.URLUtil

/**
 * Tells an address typed or handed in from a search word.
 */
object WebUrlLoader {
    fun isURL(s: String?): Boolean {
        val text = s?.trim()
        if (text.isNullOrEmpty() || text.contains(' ')) return false
        return URLUtil.isValidUrl(text) || text.startsWith("view-source:") ||
                Patterns.WEB_URL.matcher(text).matches()
    }
}
