/*
 * Contract for holders that reapply their card colors on demand.
 */
package com.misaren.fbrowser.view.funwall.holder

interface BaseFunWallResetColor {
    fun resetColor()
}
