/*
 * A plain View that repaints its background when the theme changes. init stores the background
 * attribute value from XML outside edit mode, and changeColor resolves it in the given theme and
 * sets the resulting drawable.
 */
package com.misaren.fbrowser.view.theme

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View

class ThemeView @JvmOverloads constructor(context:
    Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr), ThemeChanger {

    /**
     * Stays -1 when the view is shown in the layout editor preview.
     */
    private var attrBackground = -1

    init {
        if (!isInEditMode) {
            attrBackground = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.background)
        }
    }

    override fun changeColor(theme: Resources.Theme) {
        NightModeColorUtils.obtainStyledDrawable(theme, attrBackground) {
            background = it
        }
    }
}
