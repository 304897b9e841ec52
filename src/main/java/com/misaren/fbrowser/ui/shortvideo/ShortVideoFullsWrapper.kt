/*
 * Bundles a list of ShortVideoFull items with an Int position as one value.
 */
package com.misaren.fbrowser.ui.shortvideo

import com.misaren.fbrowser.data.model.ShortVideoFull

data class ShortVideoFullsWrapper(
    val position: Int,
    val fulls: List<ShortVideoFull>
)
