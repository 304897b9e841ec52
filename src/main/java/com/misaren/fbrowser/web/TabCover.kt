package com.misaren.fbrowser.web

import android.graphics.Bitmap

/**
 * What the tab list shows of a tab. index is the tab's place in TabsContainer, kept contiguous
 * when tabs close.
 */
class TabCover {
    var index: Int = 0
    var title: String? = null
    var icon: Bitmap? = null
    var incognito: Boolean = false
}
