/*
 * Home shortcut returned by the forced-add call, together with its insert position.
 */
package com.misaren.fbrowser.data.model.force

data class ForceHomeQuick(
    val id: Int,
    val name: String,
    val cover: String,
    val url: String,
    val add_position: Int
)
