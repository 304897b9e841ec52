package com.misaren.fbrowser.data.model

data class BrowsingHistory(
    var id: Int? = null,
    var title: String,
    var url: String,
    var time: Long = System.currentTimeMillis()
) {
    /**
     * Declared outside the constructor, so equals, hashCode, toString and copy ignore it.
     */
    var isHomeQuick = false
}
