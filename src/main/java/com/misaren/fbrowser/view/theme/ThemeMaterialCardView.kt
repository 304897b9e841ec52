/*
 * A MaterialCardView that can re-apply its card background color, outline spot shadow color and
 * view background for a new theme. The constructor stores the three attribute values read from XML
 * outside edit mode. changeColor resolves each of them in the supplied theme in turn. A failure in
 * the shadow step is contained, so the later background step still runs.
 */
package com.misaren.fbrowser.view.theme

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.AttributeSet
import com.google.android.material.card.MaterialCardView
import com.misaren.fbrowser.R

class ThemeMaterialCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.materialCardViewStyle
) :
    MaterialCardView(context, attrs, defStyleAttr), ThemeChanger {
    /**
     * All three start at -1 and are only set during construction.
     */
    private var attrCardBackground = -1
    private var attrOutlineSpotShadowColor = -1
    private var attrBackground = -1

    init {
        if (!isInEditMode) {
            attrCardBackground =
                NightModeColorUtils.getAttributeValue(attrs, R.attr.cardBackgroundColor)
            attrOutlineSpotShadowColor =
                NightModeColorUtils.getAttributeValue(attrs, android.R.attr.outlineSpotShadowColor)
            attrBackground = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.background)
        }
    }

    override fun changeColor(theme: Resources.Theme) {
        // This is the card's own background color, separate from the View background handled last.
        NightModeColorUtils.obtainStyledColorRes(theme, attrCardBackground) {
            setCardBackgroundColor(it)
        }
        NightModeColorUtils.obtainStyledColorRes(theme, attrOutlineSpotShadowColor) {
            try {
                // outlineSpotShadowColor exists from Android P on; on older versions the resolved
                // value is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    outlineSpotShadowColor = it
                }
            } catch (e: NoSuchMethodError) {
                e.printStackTrace()
            }
        }
        NightModeColorUtils.obtainStyledDrawable(theme, attrBackground) {
            background = it
        }
    }
}
