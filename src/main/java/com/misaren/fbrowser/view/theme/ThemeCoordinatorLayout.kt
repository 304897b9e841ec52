/*
 * A CoordinatorLayout whose background and background tint follow a theme swap. Its constructor
 * records the theme attributes the layout referenced, and changeColor, reached from
 * NightModeColorUtils.changeColor, resolves them again.
 */
package com.misaren.fbrowser.view.theme

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.AttributeSet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

class ThemeCoordinatorLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CoordinatorLayout(context, attrs, defStyleAttr), ThemeChanger {
    /**
     * -1 means the attribute was not a "?" theme reference, so changeColor leaves it alone.
     */
    private var attrBackground :Int = -1
    private var attrBackgroundTint :Int = -1

    init {
        // Skipped in the editor preview, where both ids stay -1. backgroundTint is read only from
        // API 21.
        if (!isInEditMode) {
            attrBackground = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.background)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                attrBackgroundTint = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.backgroundTint)
            }
        }
    }

    override fun changeColor(theme: Resources.Theme) {
        // The background is replaced before the tint, so the tint applies to the new drawable.
        NightModeColorUtils.obtainStyledDrawable(theme, attrBackground) {
            background = it
        }
        NightModeColorUtils.obtainStyledAttributes(theme, attrBackgroundTint) {
            ViewCompat.setBackgroundTintList(this, it.getColorStateList(0))
        }
    }
}
