/*
 * Describes one website link with its display, recommendation and ordering data.
 */
package com.misaren.fbrowser.data.model

data class WebsiteItem(
    val aid: Int,
    val create_time: String,
    val description: String,
    var recommend: Boolean,
    val icon: String,
    val mark: String,
    val sort: Int,
    val title: String,
    val url: String
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore this flag.
     */
    var isHomeQuick:Boolean = false
}
