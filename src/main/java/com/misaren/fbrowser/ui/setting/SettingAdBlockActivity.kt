/*
 * Binds one switch to the ad-block preference in SharedPreferenceBrowserStorage: the stored value
 * is loaded when the screen is created, and user toggles write straight back.
 */
package com.misaren.fbrowser.ui.setting

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

class SettingAdBlockActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_adblock)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        findViewById<SwitchMaterial>(R.id.switch_ad_block).isChecked = SharedPreferenceBrowserStorage.getInstance().adBlockEnabled
        // The isPressed check limits writes to user taps, so programmatic isChecked changes never
        // overwrite the stored value.
        findViewById<SwitchMaterial>(R.id.switch_ad_block).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                SharedPreferenceBrowserStorage.getInstance().adBlockEnabled = isChecked
            }
        }
    }
}
