/*
 * Pairs a FckWebView with a position; equality compares both fields.
 */
package com.misaren.fbrowser.ui.shortvideo

import com.misaren.fbrowser.web.FckWebView

data class ShortVideoPageItem(
    val webView: FckWebView,
    val position: Int
)
