/*
 * Base for the app's activities: on create it reports app start to the Umeng push agent and picks
 * the light or dark theme. It follows the system when themeFollowSystem is set and the stored
 * nightMode otherwise, then colors the navigation and status bars to match.
 */
package com.misaren.fbrowser.ui.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.misaren.fbrowser.R
import com.misaren.fbrowser.view.theme.NightModeColorUtils
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.umeng.message.PushAgent

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushAgent.getInstance(this).onAppStart()
        val isDark = if (SharedPreferenceBrowserStorage.getInstance().themeFollowSystem) {
            NightModeColorUtils.isDarkTheme(this)
        } else {
            SharedPreferenceBrowserStorage.getInstance().nightMode
        }
        setTheme(if (isDark) R.style.AppTheme_Dark else R.style.AppTheme)
        NightModeColorUtils.setNavigationBarColor(window, isDark)
        NightModeColorUtils.setStatusBarDarkMode(window, !isDark)
    }

    protected fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar's up arrow behaves like the back key.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }
}
