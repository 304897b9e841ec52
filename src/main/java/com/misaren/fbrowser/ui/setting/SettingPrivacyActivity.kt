/*
 * Shows four privacy switches, each loaded from SharedPreferenceBrowserStorage and written back
 * when the user toggles it. The cookie and geolocation switches are inverted, so a checked switch
 * means the stored flag is false. Each listener saves only when the switch is pressed, so changes
 * made in code are not persisted. The geolocation label gets a smaller gray tail starting at its
 * "(".
 */
package com.misaren.fbrowser.ui.setting

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

import com.google.android.material.switchmaterial.SwitchMaterial
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

class SettingPrivacyActivity : BaseActivity() {

    private val storage = SharedPreferenceBrowserStorage.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_privacy)
        setupToolbar(findViewById(R.id.toolbar))

        val swDisableThirdCookie = findViewById<SwitchMaterial>(R.id.switch_disable_third_cookie)
        // Checked means third-party cookies are disabled: a stored acceptThirdPartyCookies of true
        // shows the switch off.
        swDisableThirdCookie.isChecked = !storage.acceptThirdPartyCookies
        val swDnt = findViewById<SwitchMaterial>(R.id.switch_dnt)
        swDnt.isChecked = storage.dntEnabled
        val swGeolocation = findViewById<SwitchMaterial>(R.id.switch_geolocation)
        // Same inversion: a stored geolocationEnabled of false shows this switch checked.
        swGeolocation.isChecked = !storage.geolocationEnabled
        val swAutoSaveForm = findViewById<SwitchMaterial>(R.id.switch_auto_save_form_data)
        swAutoSaveForm.isChecked = storage.autoSaveFormData
        //小字
        val geolocation = getString(R.string.privacy_setting_geolocation)
        val spStr = SpannableString(geolocation)
            .apply {
                // The label must contain "(", because setSpan needs a valid start; from there to
                // the end, the text is drawn at 0.8 size in gray.
                val start = geolocation.indexOf("(")
                val end = geolocation.length
                setSpan(RelativeSizeSpan(0.8f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(
                    ForegroundColorSpan(Color.GRAY),
                    start,
                    end,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        findViewById<SwitchMaterial>(R.id.switch_geolocation).text = spStr

        // The isPressed check means only a touch-driven change is saved; setting isChecked in code
        // does not write to storage.
        findViewById<SwitchMaterial>(R.id.switch_dnt).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.dntEnabled = isChecked
            }
        }
        findViewById<SwitchMaterial>(R.id.switch_disable_third_cookie).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                // The stored value is the opposite of the switch state, matching the inverted load
                // above.
                storage.acceptThirdPartyCookies = !isChecked
            }
        }
        findViewById<SwitchMaterial>(R.id.switch_geolocation).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.geolocationEnabled = !isChecked
            }
        }
       findViewById<SwitchMaterial>(R.id.switch_auto_save_form_data).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.autoSaveFormData = isChecked
            }
        }

    }


}
