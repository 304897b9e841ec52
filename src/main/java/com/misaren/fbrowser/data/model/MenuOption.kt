/*
 * Menu entry keyed by eventId whose label resource and selected state can change in place.
 */
package com.misaren.fbrowser.data.model

data class MenuOption (
    val eventId: String,
    val iconRes: Int,
    var stringRes: Int,
    var canSelected: Boolean = false,
    var selectedStringRes: Int = -1,
    var selected: Boolean = false
)
