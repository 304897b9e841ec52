/*
 * Named short-video category whose id may be absent.
 */
package com.misaren.fbrowser.data.model

data class ShortVideoCategory(
    val id: Int?,
    val name: String
)
