/*
 * A text view whose text color and background follow theme changes. The init block records both
 * attribute values from XML except in edit mode. changeColor resolves them against the given
 * theme, text color first, then background.
 */
package com.misaren.fbrowser.view.theme

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class ThemeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,defStyleAttr:Int = 0) :
    AppCompatTextView(context, attrs, defStyleAttr), ThemeChanger {
    private var attrTextColor = -1
    private var attrBackground = -1

    init {
        if (!isInEditMode) {
            // In the layout editor preview these stay at -1.
            attrTextColor = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.textColor)
            attrBackground = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.background)
        }
    }

    override fun changeColor(theme: Resources.Theme) {
        // Resolves the textColor attribute in the new theme and passes the result straight to
        // setTextColor.
        NightModeColorUtils.obtainStyledColorRes(theme, attrTextColor, this::setTextColor)
        // BACKGROUND
        NightModeColorUtils.obtainStyledDrawable(theme, attrBackground) {
            background = it
        }
    }
}
