/*
 * Pairs a name with a URL; icon defaults to empty.
 */
package com.misaren.fbrowser.data.model

data class WebsiteSearchItem(
    val name: String,
    val url: String,
    val icon: String = ""
) {

    /**
     * Body property, so equals, hashCode and copy ignore it.
     */
    var isHomeQuick: Boolean = false
}
