// TEMPORARY, for the first pass of issue 6 only: ui/MainActivity.kt waits for the web, downloads,
// bookmarks and auth classes, so this holds the real MainActivity's start() and RESULT key for the
// screens that open it (splash, agreement, guide, scan result). Delete this file when
// ui/MainActivity.kt enters the build.
package com.misaren.fbrowser.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.misaren.fbrowser.ui.base.BaseActivity

class MainActivity : BaseActivity() {
    val currentSniffAudio: List<String>
        get() = com.misaren.fbrowser.web.TabsContainer.getInstance().get()?.webView?.sniffAudioList ?: ArrayList()

    companion object {
        private const val EXTRA_OPEN_URL = "extra_open_url"
        private const val ACTION_START_FROM_OTHER_ACTIVITY = "action_start_from_other_activity"
        const val RESULT = "SCAN_RESULT"

        fun start(context: Context, url: String? = "") {
            val intent = Intent(context, MainActivity::class.java)
            intent.action = ACTION_START_FROM_OTHER_ACTIVITY
            if (!url.isNullOrEmpty()) {
                intent.putExtra(EXTRA_OPEN_URL, url)
            }
            context.startActivity(intent)
            if (context is Activity) {
                context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }
}
