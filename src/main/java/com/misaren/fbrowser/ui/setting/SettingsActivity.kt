/*
 * Acts as the settings hub: rows open the general, privacy, about, ad-filter and host screens, and
 * another row opens a feedback page in WebViewActivity. An update check runs once on create.
 * Tapping the update row runs another check. While that check runs, the row is disabled and a
 * progress bar is shown; both are restored in the callback. In both checks the update label is
 * shown only when the result is non-null.
 */
package com.misaren.fbrowser.ui.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ProgressBar
import android.widget.Toast

import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.ui.setting.hostsetting.SettingHostActivity
import com.misaren.fbrowser.ui.web.WebViewActivity
import com.misaren.fbrowser.utils.UpdateUtil

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupToolbar(findViewById(R.id.toolbar))

        onClick()

        //查询更新信息
        UpdateUtil.checkUpdate(this) {
            if (it != null) {
                val tvUpdateInfo = findViewById<TextView>(R.id.tv_updateInfo)
                // The label reads update_tips followed by "V:" and the version_name, for example
                // tips then "V:2.1".
                tvUpdateInfo.text = getString(R.string.update_tips) + "V:" + it.version_name
                tvUpdateInfo.visibility = View.VISIBLE
            }
            // The lambda returns a Boolean to UpdateUtil: true in this startup check and false in
            // the manual check below.
            true
        }
    }


    private fun onClick() {

        findViewById<TextView>(R.id.settings_general).setOnClickListener {
            startActivity(Intent(this, SettingGeneralActivity::class.java))
        }

        findViewById<TextView>(R.id.settings_privacy).setOnClickListener {
            startActivity(Intent(this, SettingPrivacyActivity::class.java))
        }
        findViewById<TextView>(R.id.settings_about).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        findViewById<TextView>(R.id.settings_ad_filter).setOnClickListener {
            startActivity(Intent(this, SettingAdBlockActivity::class.java))
        }
        findViewById<RelativeLayout>(R.id.settings_update).setOnClickListener {

            // The row is disabled so it can't be tapped again during a check in progress, and it
            // is re-enabled first thing in the callback.
            findViewById<RelativeLayout>(R.id.settings_update).isEnabled = false
            val pbUpdate = findViewById<ProgressBar>(R.id.pb_update)
            pbUpdate.visibility = View.VISIBLE
            val tvUpdateInfo = findViewById<TextView>(R.id.tv_updateInfo)
            // Any earlier result is hidden until the new check reports back.
            tvUpdateInfo.visibility = View.GONE

            UpdateUtil.checkUpdate(this, true) {
                findViewById<RelativeLayout>(R.id.settings_update).isEnabled = true
                pbUpdate.visibility = View.GONE
                if (it == null) {
                    tvUpdateInfo.visibility = View.GONE
                } else {
                    tvUpdateInfo.text = getString(R.string.update_tips) + "V:" + it.version_name
                    tvUpdateInfo.visibility = View.VISIBLE
                }
                // A non-null result with version_code 17 or lower also shows the is_latest_version
                // toast, in addition to the label set above.
                if (it != null && it.version_code <= 17) {
                    Toast.makeText(
                        this@SettingsActivity,
                        R.string.is_latest_version,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                false
            }

        }

        // Opens a fixed feedback address inside the app's own WebViewActivity rather than an
        // external browser.
        findViewById<TextView>(R.id.settings_feedback).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://feedback.example/fk.aspx?appid=13&verid=17"
            )
        }

        // This row opens SettingHostActivity.
        findViewById<TextView>(R.id.settings_website).setOnClickListener {
            startActivity(Intent(this, SettingHostActivity::class.java))
        }

    }
}
