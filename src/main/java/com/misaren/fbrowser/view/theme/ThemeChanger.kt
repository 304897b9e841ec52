/*
 * Implemented by views that can reapply their colors from a new theme.
 */
package com.misaren.fbrowser.view.theme

import android.content.res.Resources

interface ThemeChanger {
    fun changeColor(theme: Resources.Theme)
}
