/*
 * An AppCompatEditText whose text, hint and background colors follow a theme swap. It remembers
 * the theme attributes named in its layout and resolves them again whenever changeColor is called
 * during a tree walk.
 */
package com.misaren.fbrowser.view.theme

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The default style is the platform edit text style, as for a plain EditText, so the widget keeps
 * its usual look.
 */
class ThemeEditView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr), ThemeChanger {
    /**
     * Each stays -1 unless the layout gave that attribute as a "?" reference; all stay -1 in the
     * editor preview.
     */
    private var attrTextColor :Int = -1
    private var attrBackground :Int = -1
    private var attrHintTextColor :Int = -1

    init {
        if (!isInEditMode) {
            attrTextColor = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.textColor)
            attrBackground = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.background)
            attrHintTextColor = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.textColorHint)
        }
    }

    override fun changeColor(theme: Resources.Theme) {
        // An unresolved color arrives as 0, which makes the text transparent.
        NightModeColorUtils.obtainStyledColorRes(theme, attrTextColor) {
            setTextColor(it)
        }
        NightModeColorUtils.obtainStyledDrawable(theme, attrBackground) {
            background = it
        }
        NightModeColorUtils.obtainStyledColorRes(theme, attrHintTextColor) {
            setHintTextColor(it)
        }
    }
}
