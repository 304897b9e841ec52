/*
 * Builds the general settings screen, where each row either opens another screen, dialog or
 * fragment, or flips a boolean held in the shared SharedPreferenceBrowserStorage instance.
 * onCreate copies stored values into the views first and attaches change listeners afterwards, and
 * each listener writes back only on a user press. The user-agent and search-engine labels are
 * refreshed through the two dismiss-listener callbacks once their selection dialogs detach. Tab
 * recovery is a three-way choice encoded in two stored booleans, and onCreate and the bottom-sheet
 * dialog use the same precedence to show which choice is active.
 */
package com.misaren.fbrowser.ui.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.get

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.WebUserAgent
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.ui.setting.clean.CleanCacheActivity
import com.misaren.fbrowser.ui.web.SearchSelectionDialogFragment
import com.misaren.fbrowser.ui.web.SearchSelectionDismissListener
import com.misaren.fbrowser.ui.web.UserAgentSelectionDialogFragment
import com.misaren.fbrowser.ui.web.UserAgentSelectionDismissListener
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

/**
 * Implements both dismiss listeners so the selection dialogs can hand control back and the
 * matching row label gets re-read from storage or SearchEngineManager.
 */
class SettingGeneralActivity : BaseActivity(), UserAgentSelectionDismissListener, SearchSelectionDismissListener {

    private lateinit var tvSearchEngine: TextView

    private lateinit var tvUA: TextView

    /**
     * One storage object serves reads and writes for every row, so a change made here is seen by
     * whatever else reads the same instance.
     */
    private val storage = SharedPreferenceBrowserStorage.getInstance()

    /**
     * Lazy because WebUserAgent.defaults needs this activity as context; the list is built on the
     * first tap of the user-agent row and then reused.
     */
    private val userAgents: List<WebUserAgent> by lazy { WebUserAgent.defaults(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_general)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // font size
        findViewById<TextView>(R.id.settings_font_size).setOnClickListener {
            startActivity(Intent(this, SettingFontSizeActivity::class.java))
        }

        // ua
        tvUA = findViewById<FrameLayout>(R.id.settings_ua)[1] as TextView
        // tvUA is the child at index 1 of the settings_ua frame, cast to TextView, so the layout
        // must keep a TextView at that position or the cast throws.
        tvUA.text = getUAPlatform(storage.userAgent)
        findViewById<FrameLayout>(R.id.settings_ua).setOnClickListener {
            // The label is not updated here; the new value is read back in onUserAgentDialogDetach
            // once the dialog goes away.
            UserAgentSelectionDialogFragment.show(userAgents, supportFragmentManager)
        }

        // Search Engine
        tvSearchEngine = findViewById<FrameLayout>(R.id.settings_search)[1] as TextView
        findViewById<FrameLayout>(R.id.settings_search).setOnClickListener {
            SearchSelectionDialogFragment.show(supportFragmentManager)
        }
        // If currentEngine throws, the stack trace is printed and the label keeps its layout text
        // instead of crashing onCreate.
        try {
            tvSearchEngine.text = SearchEngineManager.currentEngine().name
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //Download
        findViewById<TextView>(R.id.settings_download).setOnClickListener {
            // The download fragment is laid over the whole content view and pushed on the back
            // stack as "download", so Back removes it and returns to this list.
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, SettingDownloadFragment.newInstance())
                .addToBackStack("download")
                .commit()
        }

        //Clean cache
        findViewById<TextView>(R.id.settings_clean_cache).setOnClickListener {
            startActivity(Intent(this, CleanCacheActivity::class.java))
        }

        //Cookies
        findViewById<SwitchMaterial>(R.id.switch_disable_cookies).isChecked = !storage.acceptCookie
        //JavaScript
        findViewById<SwitchMaterial>(R.id.switch_disable_js).isChecked = !storage.javaScriptEnabled
        //Translate
        findViewById<SwitchMaterial>(R.id.switch_translate_enabled).isChecked = storage.translateEnabled
        //JS Alert
        findViewById<SwitchMaterial>(R.id.switch_enable_js_alert_confirm).isChecked = storage.enabledJsAlertConfirm
        //Hot Words
        findViewById<SwitchMaterial>(R.id.switch_not_show_hot_words).isChecked = storage.notShowHotWords
        //Search Guess
        findViewById<SwitchMaterial>(R.id.switch_disable_search_guess).isChecked = storage.disableSearchGuess
        //Sniff video url
        findViewById<SwitchMaterial>(R.id.switch_enable_sniff_video).isChecked = storage.enabledSniffVideo
        //Sniff Audio url
        findViewById<SwitchMaterial>(R.id.switch_enable_sniff_audio).isChecked = storage.enabledSniffAudio
        //Theme follow system
        findViewById<SwitchMaterial>(R.id.switch_theme_follow_system).isChecked = storage.themeFollowSystem

        // The cookie and JavaScript switches are worded as "disable", so the stored flag is the
        // inverse: checked writes false to acceptCookie. The isPressed check lets only
        // touch-driven changes persist, so non-touch changes such as view state restore do not
        // write back.
        findViewById<SwitchMaterial>(R.id.switch_disable_cookies).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.acceptCookie = !isChecked
            }
        }
        findViewById<SwitchMaterial>(R.id.switch_disable_js).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.javaScriptEnabled = !isChecked
            }
        }
        // The remaining switches store isChecked directly, matching how their initial state was
        // read above.
        findViewById<SwitchMaterial>(R.id.switch_translate_enabled).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.translateEnabled = isChecked
            }
        }

        findViewById<SwitchMaterial>(R.id.switch_enable_js_alert_confirm).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.enabledJsAlertConfirm = isChecked
            }
        }
        findViewById<SwitchMaterial>(R.id.switch_not_show_hot_words).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.notShowHotWords = isChecked
            }
        }
        findViewById<SwitchMaterial>(R.id.switch_disable_search_guess).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.disableSearchGuess = isChecked
            }
        }
        findViewById<SwitchMaterial>(R.id.switch_enable_sniff_video).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.enabledSniffVideo = isChecked
            }
        }
        findViewById<SwitchMaterial>(R.id.switch_enable_sniff_audio).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.enabledSniffAudio = isChecked
            }
        }
        findViewById<SwitchMaterial>(R.id.switch_theme_follow_system).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.themeFollowSystem = isChecked
                // The stored value changes at once; the toast only tells the user about the
                // theme-follow setting.
                Toast.makeText(this, R.string.tips_change_theme_follow_system, Toast.LENGTH_SHORT).show()
            }
        }

        //Tabs Recover
        if (storage.askBeforeRecoverTabs) {
            findViewById<TextView>(R.id.tv_tabs_recover).setText(R.string.recover_ask)
        } else if (storage.autoRecoverTabs) {
            findViewById<TextView>(R.id.tv_tabs_recover).setText(R.string.recover_auto)
        } else {
            findViewById<TextView>(R.id.tv_tabs_recover).setText(R.string.recover_close)
        }
        findViewById<FrameLayout>(R.id.settings_tabs_recover).setOnClickListener {
            showTabsRecoverOptionsDialog()
        }
    }

    /**
     * Maps the stored user-agent string to a label by exact string match against four fixed
     * strings; null or any other value, including a custom one, falls to the android label.
     */
    private fun getUAPlatform(ua: String?): String {
        val id = when (ua) {
            "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.49 Safari/532.5" -> R.string.desktop
            "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_0 like Mac OS X; en-us) AppleWebKit/532.9 (KHTML, like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7" -> R.string.iphone
            "Mozilla/5.0 (iPad; U; CPU OS 4_2_1 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8C148 Safari/6533.18.5" -> R.string.ipad
            "Mozilla/5.0 (Symbian/3; Series60/5.2 NokiaN8-00/012.002; Profile/MIDP-2.1 Configuration/CLDC-1.1 ) AppleWebKit/533.4 (KHTML, like Gecko) NokiaBrowser/7.3.0 Mobile Safari/533.4 3gpp-gba" -> R.string.wap
            else -> R.string.android
        }
        return getString(id)
    }

    /**
     * Re-reads storage rather than taking a value from the dialog, so the label shows whatever the
     * dialog saved.
     */
    override fun onUserAgentDialogDetach() {
        tvUA.text = getUAPlatform(storage.userAgent)
    }

    /**
     * Unlike onCreate this call has no try/catch, so an exception from currentEngine is not caught
     * here.
     */
    override fun onSearchEngineDialogDetach() {
        tvSearchEngine.text = SearchEngineManager.currentEngine().name
    }

    /**
     * Shows the three recovery options in a bottom sheet, marks the current one with a check icon,
     * and on a pick writes both flags, updates the row label and closes the sheet.
     */
    private fun showTabsRecoverOptionsDialog() {
        val dialog = BottomSheetDialog(this, R.style.Widget_AppTheme_BottomSheet)
        val root = View.inflate(this, R.layout.dialog_bottom_tabs_recover_options, null)
        val cancel = root.findViewById<Button>(R.id.cancel)
        val tvClose = root.findViewById<TextView>(R.id.tv_recover_close)
        val tvAsk = root.findViewById<TextView>(R.id.tv_recover_ask)
        val tvAuto = root.findViewById<TextView>(R.id.tv_recover_auto)
        // getDrawable can return null, in which case no option gets a check mark;
        // setCompoundDrawables is null-tolerant.
        val drawableCheck = ContextCompat.getDrawable(this, R.drawable.ic_recover_option_check)
        drawableCheck?.run {
            // Explicit bounds are required because setCompoundDrawables, unlike the
            // intrinsic-bounds variant, draws a drawable with empty bounds at zero size; 24dp
            // becomes 24 times the screen density in pixels.
            val size = 24f.dp.toInt()
            setBounds(0, 0, size, size)
        }
        // Uses the same precedence as onCreate, so the checked option always matches the row
        // label.
        if (storage.askBeforeRecoverTabs) {
            tvAsk.setCompoundDrawables(null, null, drawableCheck, null)
        } else if (storage.autoRecoverTabs) {
            tvAuto.setCompoundDrawables(null, null, drawableCheck, null)
        } else {
            tvClose.setCompoundDrawables(null, null, drawableCheck, null)
        }

        tvClose.setOnClickListener {
            storage.askBeforeRecoverTabs = false
            storage.autoRecoverTabs = false
            findViewById<TextView>(R.id.tv_tabs_recover).setText(R.string.recover_close)
            dialog.cancel()
        }
        // Sets both flags true; given the precedence, ask=true alone would already select ask, and
        // autoRecoverTabs is stored true alongside it.
        tvAsk.setOnClickListener {
            storage.askBeforeRecoverTabs = true
            storage.autoRecoverTabs = true
            findViewById<TextView>(R.id.tv_tabs_recover).setText(R.string.recover_ask)
            dialog.cancel()
        }
        // Clearing askBeforeRecoverTabs is what makes the auto state visible, since ask would
        // otherwise take precedence.
        tvAuto.setOnClickListener {
            storage.askBeforeRecoverTabs = false
            storage.autoRecoverTabs = true
            findViewById<TextView>(R.id.tv_tabs_recover).setText(R.string.recover_auto)
            dialog.cancel()
        }
        cancel.setOnClickListener { dialog.cancel() }

        // Listeners are attached to views inside root before it becomes the sheet's content, so
        // every option works from the first show.
        dialog.setContentView(root)
        dialog.show()
    }
}
