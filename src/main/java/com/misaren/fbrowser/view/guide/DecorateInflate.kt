package com.misaren.fbrowser.view.guide

import android.view.View

/**
 * Called once the guide's own layout has been inflated, to set up its views.
 */
interface DecorateInflate {
    fun onInflate(noviceGuide: NoviceGuide?, inflaterView: View?)
}
