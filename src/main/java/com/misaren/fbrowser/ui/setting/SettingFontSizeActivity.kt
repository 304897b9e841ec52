/*
 * Lets the user pick a font scale from five fixed steps with a slider whose position is an index
 * into scale. Each user move saves the chosen step to SharedPreferenceBrowserStorage and resizes a
 * demo text.
 */
package com.misaren.fbrowser.ui.setting

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.slider.Slider
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

class SettingFontSizeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_font_size)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        val scale = arrayOf(0.8f, 0.9f, 1.0f, 1.25f, 1.5f)
        val textSizeTips = resources.getStringArray(R.array.font_size)
        val slider = findViewById<Slider>(R.id.slider)
        // Labels come from the font_size array by the same index, so it needs one entry per scale
        // step.
        slider.setLabelFormatter { value -> textSizeTips[value.toInt()] }

        val fontScale = SharedPreferenceBrowserStorage.getInstance().fontScale
        // The stored scale is turned back into its index, e.g. 1.25 gives position 3.
        findViewById<Slider>(R.id.slider).value = scale.indexOf(fontScale).toFloat()
        findViewById<Slider>(R.id.slider).addOnChangeListener { slider, value, fromUser ->
            if (fromUser) {
                val newScale = scale[value.toInt()]
                SharedPreferenceBrowserStorage.getInstance().fontScale = newScale
                setDemoTextSize(newScale)
            }
        }
        setDemoTextSize(fontScale)
    }

    private fun setDemoTextSize(textSize: Float) {
        val tvDemo = findViewById<TextView>(R.id.tv_demo)
        // The base is 14sp, so a scale of 1.25 gives 14 × 1.25 = 17.5sp.
        tvDemo.textSize = 14 * textSize
    }
}
