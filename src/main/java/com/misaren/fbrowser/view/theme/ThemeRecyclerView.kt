/*
 * A RecyclerView whose background can be re-resolved for a new theme. It is open so other views
 * can extend it. The background attribute is recorded at construction and looked up again on each
 * changeColor call.
 */
package com.misaren.fbrowser.view.theme

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

open class ThemeRecyclerView @JvmOverloads constructor(
    context:
    Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), ThemeChanger {
    private var attrBackground = -1
    init {
        if (!isInEditMode) {
            attrBackground = NightModeColorUtils.getAttributeValue(attrs, android.R.attr.background)
        }
    }

    override fun changeColor(theme: Resources.Theme) {
        // BACKGROUND
        NightModeColorUtils.obtainStyledDrawable(theme, attrBackground) { drawable ->
            background = drawable
            // Empties the pool of recycled view holders so that holders built under the old theme
            // are not reused. Items needed after this are created afresh.
            recycledViewPool.clear()
        }
    }
}
