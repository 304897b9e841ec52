/*
 * Holds one matched URL entry; displayUrl shows url_display when it has non-blank text, else the
 * required url.
 */
package com.misaren.fbrowser.data.model

data class SearchMatchUrl(
    val icon: String?,
    val title: String?,
    val url: String,
    val mark: String?,
    val url_display: String?
) {

    fun displayUrl(): String {
        if (url_display.isNullOrBlank()) return url
        return url_display
    }
}
