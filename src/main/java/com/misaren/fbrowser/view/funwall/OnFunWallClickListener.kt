/*
 * Callbacks for the fun wall's search and scan actions.
 */
package com.misaren.fbrowser.view.funwall

interface OnFunWallClickListener {
    fun clickSearch()
    fun clickScan()
}
