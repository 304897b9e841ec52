package com.misaren.fbrowser.ui.setting

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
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

        findViewById<TextView>(R.id.tv_service).setOnClickListener { showUserAgreement(this) }

        findViewById<TextView>(R.id.tv_privacy).setOnClickListener { showPrivacyPolicy(this) }
    }

    /** The two documents, which the login screen links too. */
    companion object {
        fun showUserAgreement(activity: FragmentActivity) =
            showDocument(activity, R.string.user_agreement, "service4.html")

        fun showPrivacyPolicy(activity: FragmentActivity) = showDocument(activity, R.string.privacy_policy, "")

        /** Opens [page] of the legal site in a bottom sheet titled with the matching localized string. */
        private fun showDocument(activity: FragmentActivity, title: Int, page: String) {
            // The app name is URL-encoded once as UTF-8 so it can be placed in the document link's
            // query string.
            val appName = URLEncoder.encode(activity.getString(R.string.app_name), "utf-8")
            BottomSheetHelper.showWebSheet(
                activity.supportFragmentManager,
                activity.getString(title),
                "https://legal.example/law/privacy2/$page?p=$appName"
            )
        }
    }
}
