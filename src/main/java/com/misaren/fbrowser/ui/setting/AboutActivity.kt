package com.misaren.fbrowser.ui.setting

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.utils.BottomSheetHelper
import java.net.URLEncoder

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_abount)

        setupToolbar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<TextView>(R.id.tv_version).text = "version: 1.2.7"
        findViewById<TextView>(R.id.tv_version).setOnClickListener(DeviceInfoClickListener(this))

        // The app name is URL-encoded once as UTF-8 so it can be placed in the query string of
        // both document links below.
        val appName = URLEncoder.encode(resources.getString(R.string.app_name), "utf-8")
        // Each link opens in a bottom sheet titled with the matching localized string.
        findViewById<TextView>(R.id.tv_service).setOnClickListener {
            BottomSheetHelper.showWebSheet(
                supportFragmentManager,
                resources.getString(R.string.user_agreement),
                "https://legal.example/law/privacy2/service4.html?p=$appName"
            )
        }

        findViewById<TextView>(R.id.tv_privacy).setOnClickListener {
            BottomSheetHelper.showWebSheet(
                supportFragmentManager,
                resources.getString(R.string.privacy_policy),
                "https://legal.example/law/privacy2/?p=$appName"
            )
        }
    }
}
