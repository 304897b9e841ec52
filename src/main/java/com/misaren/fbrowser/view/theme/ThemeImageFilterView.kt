/*
 * An ImageFilterView that re-resolves its tint, background and image source for a given theme.
 * Construction records the three attribute values from XML, except in the editor preview. Each
 * changeColor call looks them up again in the theme passed in and applies the results.
 */
package com.misaren.fbrowser.view.theme

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.core.widget.ImageViewCompat

class ThemeImageFilterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,defStyleAttr:Int = 0) :
    ImageFilterView(context, attrs, defStyleAttr), ThemeChanger {
    private var attrTint = -1
    private var attrBackground = -1
    private var attrSrc = -1

    init {
        // In edit mode all three fields stay at -1.
        if (!isInEditMode) {
            attrTint = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.tint)
            attrBackground = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.background)
            attrSrc = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.src)
        }
    }

    override fun changeColor(theme: Resources.Theme) {
        NightModeColorUtils.obtainStyledAttributes(theme, attrTint) {
            // Reads the first styled entry as a color state list and sets it as the image tint.
            ImageViewCompat.setImageTintList(this, it.getColorStateList(0))
        }
        NightModeColorUtils.obtainStyledDrawable(theme, attrBackground) {
            background = it
        }
        // Replaces the current image with the drawable that the src attribute resolves to under
        // the new theme.
        NightModeColorUtils.obtainStyledDrawable(theme, attrSrc) {
            setImageDrawable(it)
        }
    }
}
