/*
 * Sets up the main screen's menu sheet. After a 400 ms suspension it switches to the main thread
 * and installs the item-click and login-click callbacks on menuSheetLayout. The item callback
 * chooses an action by the tapped entry's string resource id. It returns true when it handled the
 * id and false for any other id. It must run inside a coroutine, and it sets nothing if the
 * activity is already finishing.
 */
package com.misaren.fbrowser.ui

import android.content.Intent
import android.widget.ImageView
import android.widget.Toast
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.auth.LoginActivity
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.ui.user.UserActivity
import com.misaren.fbrowser.ui.web.UserAgentSelectionDialogFragment
import com.misaren.fbrowser.view.theme.NightModeColorUtils
import com.misaren.fbrowser.view.theme.ThemeConstraintLayout
import com.misaren.fbrowser.view.theme.ThemeRecyclerView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.widgets.WebPageSearchLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.setupMenuSheetAfterDelay() {
    delay(400)
    withContext(Dispatchers.Main) {
        // The delay lets the activity start finishing in the meantime; returning here leaves both
        // callbacks unset.
        if (isFinishing) {
            return@withContext
        }
        // state is the tapped item's toggle value; only the bookmark and incognito branches read
        // it.
        menuSheetLayout.onMenuSheetItemClickListener = listener@{ stringResId, state ->
            when (stringResId) {
                R.string.refresh -> {
                    // Reload is skipped unless isBrowsing() holds, even when a WebView exists.
                    if (isBrowsing()) {
                        currentWebView?.reload()
                    }
                }
                R.string.page_search -> {
                    currentWebView?.let {
                        findViewById<ThemeConstraintLayout>(R.id.layout_root).let { layout ->
                            WebPageSearchLayout.show(layout, it)
                        }
                    }
                }
                R.string.add_bookmark -> {
                    currentWebView?.let {
                        // state true adds a bookmark and false removes one, both keyed by the page
                        // URL. Removal matches on the URL only, not the title.
                        if (state) {
                            viewModel.addBookmark(it.title ?: it.url, it.url) // no title yet while the page loads
                            Toast.makeText(this@setupMenuSheetAfterDelay, R.string.bookmark_added, Toast.LENGTH_SHORT).show()
                        } else {
                            viewModel.deleteBookmark(it.url)
                            Toast.makeText(this@setupMenuSheetAfterDelay, R.string.bookmark_deleted, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                R.string.ua_setting -> { // 用户UA代理
                    (menuSheetLayout.userAgents).let {
                        UserAgentSelectionDialogFragment.show(it, this@setupMenuSheetAfterDelay.supportFragmentManager)
                    }
                }
                R.string.go_home -> {
                    showHome()
                }
                R.string.moon_mode -> {
                    // The nightMode flag is read after switchNightMode. Theme, status bar,
                    // navigation bar and banner alpha all follow that flag; for example, the alpha
                    // is 0.5 when true and 1 when false.
                    tabsContainer.switchNightMode()
                    SharedPreferenceBrowserStorage.getInstance().nightMode.let {
                        setTheme(if (it) R.style.AppTheme_Dark else R.style.AppTheme)
                        NightModeColorUtils.run {
                            changeColor(window.decorView, theme)
                            // The status-bar call receives the inverse of the night flag, while
                            // the navigation-bar call receives the flag itself.
                            setStatusBarDarkMode(window, !it)
                            setNavigationBarColor(window, it)
                            findViewById<ImageView>(R.id.iv_home_banner).alpha = if (it) 0.5f else 1f
                        }
                    }
                }
                R.string.incognito -> {
                    tabsContainer.switchIncognito()
                    // The toast text follows the menu's state value and is not read back from
                    // tabsContainer.
                    Toast.makeText(
                        this@setupMenuSheetAfterDelay,
                        if (state) R.string.enable_incognito else R.string.disable_incognito,
                        Toast.LENGTH_SHORT
                    ).show()
                    // The whole tab list is rebound so every row reflects the incognito switch.
                    findViewById<ThemeRecyclerView>(R.id.recycler_view_tabs).adapter?.notifyDataSetChanged()
                }
                R.string.shut_down -> {
                    finish()
                }
                R.string.page_source_code -> {
                    if (isBrowsing()) {
                        currentWebView?.url?.let { if (it.startsWith("http")) {
                            tabsContainer.newTab(this@setupMenuSheetAfterDelay, "view-source:${currentWebView!!.url}")
                        } else if (it.startsWith("view-source:")) {
                            Toast.makeText(
                                this@setupMenuSheetAfterDelay,
                                R.string.have_entered_the_view_source_mode,
                                Toast.LENGTH_SHORT
                            ).show() }
                        }
                    }
                }
                else -> {
                    // false tells menuSheetLayout the id was not handled here.
                    return@listener false
                }
            }
            return@listener true
        }
        // Signed-in users go to UserActivity and everyone else goes to LoginActivity, checked at
        // tap time.
        menuSheetLayout.onLoginClick = {
            if (UserSignInHandler.getInstance().isSigned()) {
                startActivity(Intent(this@setupMenuSheetAfterDelay, UserActivity::class.java))
            } else {
                startActivity(Intent(this@setupMenuSheetAfterDelay, LoginActivity::class.java))
            }
        }
    }
}
