package com.misaren.keyboard

/**
 * A panel that follows the soft keyboard: told the keyboard's height when it changes and whether the
 * keyboard is showing.
 */
interface IPanelHeightTarget {
    fun getHeight(): Int

    fun refreshHeight(panelHeight: Int)

    fun onKeyboardShowing(isShowing: Boolean)
}
