/*
 * Describes one cleanable storage category, keyed by its title string resource.
 */
package com.misaren.fbrowser.ui.setting.clean

import com.misaren.fbrowser.data.model.Selectable

data class CleanItem(val titleRes: Int, var totalSize: String? = null) : Selectable()
