/*
 * Describes one listed link with optional icon, title, mark and description; displayUrl picks
 * which text to show.
 */
package com.misaren.fbrowser.data.model

data class UrlItem(
    val id: Int,
    val icon: String?,
    val title: String?,
    val url: String,
    val mark: String?,
    val url_display: String?,
    val description: String?
) {
    fun displayUrl(): String {
        // Falls back to url when url_display is null, empty or only whitespace.
        return if (url_display.isNullOrBlank()) url else url_display
    }
}
