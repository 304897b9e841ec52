/*
 * Activities that reopen MainActivity when they finish, unless startToMainWhenFinish is cleared,
 * first sending a "show_home" event when they were opened from home.
 */
package com.misaren.fbrowser.ui.base

import android.os.Bundle
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.ui.MainActivity

/**
 * 关闭时返回到主页面
 */
abstract class BaseBackToMainActivity : BaseActivity() {

    var startToMainWhenFinish = true
    var fromHome = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra counts as opened from home.
        fromHome = intent.getBooleanExtra(EXTRA_FROM_HOME, true)

    }

    override fun finish() {
        if (startToMainWhenFinish) {
            if (fromHome) sendEvent("show_home")
            MainActivity.start(this)
        }
        super.finish()
    }

    companion object {
        const val EXTRA_FROM_HOME = "extra_from_home"
    }
}
