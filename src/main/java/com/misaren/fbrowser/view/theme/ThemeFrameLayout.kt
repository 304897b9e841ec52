/*
 * A frame layout whose background and background tint can be repainted for a new theme. The
 * constructor records the background and backgroundTint attribute values from its XML. Each later
 * changeColor call looks those values up again in the theme it is given, so construction has to
 * happen before any theme change.
 */
package com.misaren.fbrowser.view.theme

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.view.ViewCompat

class ThemeFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), ThemeChanger {

    private var attrBackground = -1
    private var attrBackgroundTint = -1
    init {
        // In the layout editor preview no attributes are recorded, so both fields keep their
        // initial -1.
        if (!isInEditMode) {
            attrBackground = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.background)
            // The backgroundTint attribute is only read on Lollipop and newer; on older versions
            // attrBackgroundTint stays -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                attrBackgroundTint = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.backgroundTint)
            }
        }
    }

    override fun changeColor(theme: Resources.Theme) {
        NightModeColorUtils.obtainStyledDrawable(theme, attrBackground) {
            background = it
        }
        NightModeColorUtils.obtainStyledAttributes(theme, attrBackgroundTint) {
            // Takes the first styled entry as a color state list and applies it as the background
            // tint through ViewCompat.
            ViewCompat.setBackgroundTintList(this, it.getColorStateList(0))
        }
    }
}
