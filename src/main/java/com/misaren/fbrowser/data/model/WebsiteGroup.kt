/*
 * Holds a named, sortable group of website entries; urls may be null.
 */
package com.misaren.fbrowser.data.model

data class WebsiteGroup(
    val create_time: String,
    val description: String,
    val id: Int,
    val name: String,
    val sort: Int,
    val urls: List<WebsiteItem>?
): Selectable()
