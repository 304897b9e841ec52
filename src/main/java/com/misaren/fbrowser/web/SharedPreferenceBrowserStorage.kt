/*
 * Keeps the browser's settings in a private SharedPreferences file, with one property per setting
 * delegated to typed preference wrappers that share a lazily opened preferences handle. A single
 * process-wide instance is built from ContextHolder on the first getInstance call. Opening the
 * file also registers a change listener, which copies new values for a few keys into the
 * observable so watchers stay current. The listener exists only once some property has been read
 * or written, because that access is what opens the file.
 */
package com.misaren.fbrowser.web

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.misaren.fbrowser.data.db.BooleanPreference
import com.misaren.fbrowser.data.db.FloatPreference
import com.misaren.fbrowser.data.db.IntPreference
import com.misaren.fbrowser.data.db.StringPreference
import com.misaren.fbrowser.utils.ContextHolder

/**
 * The context passed in is read right away for the agreement default and kept by the prefs
 * initializer until the file is first opened.
 */
class SharedPreferenceBrowserStorage(context: Context) : BrowserSettingStorage {

    companion object {
        /**
         * Changing this file name would leave values saved under the old name unread, and every
         * property would fall back to its default.
         */
        private const val PREFS_BROWSER_NAME = "browser"
        /**
         * These strings are the stored keys, so renaming one has the same effect for its property:
         * old values are lost and the default returns.
         */
        private const val PREF_DEFAULT_URL = "pref_default_url"
        private const val PREF_BROWSER_SNAPSHOT = "pref_browser_snapshot"
        private const val PREF_LANGUAGE_SELECTED = "pref_language_selected"
        private const val PREF_NIGHT_MODE = "pref_night_mode"
        private const val PREF_GLOBAL_INCOGNITO = "pref_global_incognito"
        private const val PREF_TRANSLATE_ENABLED = "pref_translate_enabled"
        private const val PREF_SEARCH_ENGINE_POSITION = "pref_search_engine_position"
        private const val PREF_DOWNLOAD_USE_SYSTEM = "pref_download_use_system"
        private const val PREF_JAVA_SCRIPT_ENABLED = "pref_java_script_enabled"
        private const val PREF_BLOCK_NETWORK_IMAGE = "pref_block_network_image"
        private const val PREF_ACCEPT_THIRD_PARTY_COOKIES = "pref_accept_third_party_cookies"
        private const val PREF_UPDATE_RECORD = "pref_update_record"
        private const val PREF_AGREE_USER_AGREEMENT = "pref_agree_user_agreement"
        private const val PREF_USER_AGENT = "pref_user_agent"
        private const val PREF_FONT_SCALE = "pref_font_scale"
        private const val PREF_ACCEPT_COOKIE = "pref_accept_cookie"
        private const val PREF_AUTO_RECOVER_TABS = "pref_auto_recover_tabs"
        private const val PREF_ASK_BEFORE_RECOVERY_TABS = "pref_ask_before_recovery_tabs"
        private const val PREF_DNT_ENABLED = "pref_dnt_enabled"
        private const val PREF_GEOLOCATION_ENABLED = "pref_geolocation_enabled"
        private const val PREF_AD_BLOCK_ENABLED = "pref_ad_block_enabled"
        private const val PREF_STAY_HOME_LAST_TIME = "pref_stay_home_last_time"
        private const val PREF_DOWNLOAD_MAX_PARALLEL_RUNNING_COUNT = "pref_download_max_r_c"
        private const val PREF_AD_HOSTS_PATH = "pref_ad_hosts_path"
        private const val PREF_AD_HOSTS_VERSION = "pref_ad_hosts_version"
        private const val PREF_AUTO_SAVE_FORM_DATA = "pref_auto_save_form_data"
        private const val PREF_NOT_SHOW_HOT_WORDS = "pref_not_show_hot_words"
        private const val PREF_DISABLE_SEARCH_GUESS = "pref_disable_search_guess"
        private const val PREF_JS_ALERT_CONFIRM = "pref_js_alert_confirm"
        private const val PREF_ENABLED_SNIFF_VIDEO = "pref_enabled_sniff_video"
        private const val PREF_ENABLED_SNIFF_AUDIO = "pref_enabled_sniff_audio"
        private const val PREF_THEME_FOLLOW_SYSTEM = "pref_theme_follow_system"

        /**
         * Volatile makes a thread that sees a non-null INSTANCE outside the lock also see the
         * finished object.
         */
        @Volatile
        private var INSTANCE: SharedPreferenceBrowserStorage? = null

        /**
         * The first null check skips the lock once the instance exists; the second, inside the
         * lock, ensures two threads that both passed the first check still create only one
         * instance. ContextHolder.context must already be set when this first runs.
         */
        fun getInstance(): SharedPreferenceBrowserStorage = INSTANCE ?: synchronized(SharedPreferenceBrowserStorage::class.java) {
            INSTANCE ?: SharedPreferenceBrowserStorage(ContextHolder.context).also { INSTANCE = it }
        }
    }

    /**
     * Created on first use, whether by outside code or by the change listener.
     */
    val observable by lazy {
        BrowserSettingObservable()
    }

    /**
     * Only these eight keys are pushed into the observable; changes to other keys reach no one. A
     * key that matches no branch, including null, is ignored. Each branch reads back through its
     * delegate, so a removed key publishes that property's default.
     */
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            // Reading userAgent here goes back through its delegate, so writing "x" from anywhere
            // publishes "x", and removing the key publishes null.
            PREF_USER_AGENT -> {
                observable.userAgent.value = userAgent
            }
            PREF_FONT_SCALE -> {
                observable.fontScale.value = fontScale
            }
            PREF_ACCEPT_THIRD_PARTY_COOKIES -> {
                observable.acceptThirdPartyCookies.value = acceptThirdPartyCookies
            }
            PREF_BLOCK_NETWORK_IMAGE -> {
                observable.blockNetworkImage.value = blockNetworkImage
            }
            PREF_JAVA_SCRIPT_ENABLED -> {
                observable.javaScriptEnabled.value = javaScriptEnabled
            }
            PREF_GLOBAL_INCOGNITO -> {
                observable.globalIncognito.value = globalIncognito
            }
            PREF_GEOLOCATION_ENABLED -> {
                observable.geolocationEnabled.value = geolocationEnabled
            }
            PREF_ACCEPT_COOKIE -> {
                observable.acceptCookie.value = acceptCookie
            }
        }
    }

    // Handed to the preference delegates as a Lazy so the file is only opened on first access
    private val prefs: Lazy<SharedPreferences> = lazy {
        // Android keeps only a weak reference to listeners registered here; changeListener stays
        // reachable because it is a field of this object, which the singleton keeps alive.
        context.applicationContext.getSharedPreferences(PREFS_BROWSER_NAME, Context.MODE_PRIVATE).also {
            it.registerOnSharedPreferenceChangeListener(changeListener)
        }
    }
    /**
     * A null default means callers get null until a URL has been stored.
     */
    override var defaultUrl by StringPreference(prefs, PREF_DEFAULT_URL, null)
    /**
     * The fourth argument is passed only for the snapshot entry.
     */
    override var browserSnapshot by StringPreference(prefs, PREF_BROWSER_SNAPSHOT, null, true)
    override var languageSelected by StringPreference(prefs, PREF_LANGUAGE_SELECTED, null)
    override var nightMode by BooleanPreference(prefs, PREF_NIGHT_MODE, false)
    override var globalIncognito by BooleanPreference(prefs, PREF_GLOBAL_INCOGNITO, false)
    override var translateEnabled by BooleanPreference(prefs, PREF_TRANSLATE_ENABLED, false)
    /**
     * Starts at 0 until the user picks another position.
     */
    override var searchEnginePosition by IntPreference(prefs, PREF_SEARCH_ENGINE_POSITION, 0)
    override var downloadUseSystem by BooleanPreference(prefs, PREF_DOWNLOAD_USE_SYSTEM, false)
    /**
     * JavaScript, third-party cookies, cookies and geolocation all default to allowed.
     */
    override var javaScriptEnabled by BooleanPreference(prefs, PREF_JAVA_SCRIPT_ENABLED, true)
    override var blockNetworkImage by BooleanPreference(prefs, PREF_BLOCK_NETWORK_IMAGE, false)
    override var acceptThirdPartyCookies by BooleanPreference(prefs, PREF_ACCEPT_THIRD_PARTY_COOKIES, true)
    override var updateRecord by StringPreference(prefs, PREF_UPDATE_RECORD, null)
    /**
     * The default is worked out once, at construction. An app targeting API 22 (LOLLIPOP_MR1) or
     * lower starts as agreed, and one targeting API 23 starts as not agreed. The default is used
     * only while the key is absent.
     */
    override var agreeUserAgreement by BooleanPreference(prefs, PREF_AGREE_USER_AGREEMENT, context.applicationInfo.targetSdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1)
    override var userAgent by StringPreference(prefs, PREF_USER_AGENT, null)
    /**
     * 1F is the starting scale, used until a value is saved.
     */
    override var fontScale by FloatPreference(prefs, PREF_FONT_SCALE, 1F)
    override var acceptCookie by BooleanPreference(prefs, PREF_ACCEPT_COOKIE, true)
    /**
     * With autoRecoverTabs true and askBeforeRecoverTabs false by default, recovery starts with no
     * prompt.
     */
    override var autoRecoverTabs by BooleanPreference(prefs, PREF_AUTO_RECOVER_TABS, true)
    override var askBeforeRecoverTabs by BooleanPreference(prefs, PREF_ASK_BEFORE_RECOVERY_TABS, false)
    override var dntEnabled by BooleanPreference(prefs, PREF_DNT_ENABLED, false)
    override var geolocationEnabled by BooleanPreference(prefs, PREF_GEOLOCATION_ENABLED, true)
    override var adBlockEnabled by BooleanPreference(prefs, PREF_AD_BLOCK_ENABLED, true)
    override var stayHomeLastTime by BooleanPreference(prefs, PREF_STAY_HOME_LAST_TIME, true)
    /**
     * Up to 5 running at once until changed.
     */
    override var downloadMaxParallelRunningCount by IntPreference(prefs, PREF_DOWNLOAD_MAX_PARALLEL_RUNNING_COUNT, 5)
    /**
     * The type is written out because this property is declared with an explicit nullable String,
     * and a null default means no path is stored yet.
     */
    override var adHostsPath: String? by StringPreference(prefs, PREF_AD_HOSTS_PATH, null)
    /**
     * Starts at 1 until a value is stored.
     */
    override var adHostsVersion by IntPreference(prefs, PREF_AD_HOSTS_VERSION, 1)
    override var autoSaveFormData by BooleanPreference(prefs, PREF_AUTO_SAVE_FORM_DATA, false)
    override var notShowHotWords by BooleanPreference(prefs, PREF_NOT_SHOW_HOT_WORDS, false)
    override var disableSearchGuess by BooleanPreference(prefs, PREF_DISABLE_SEARCH_GUESS, false)
    override var enabledJsAlertConfirm by BooleanPreference(prefs, PREF_JS_ALERT_CONFIRM, false)
    override var enabledSniffVideo by BooleanPreference(prefs, PREF_ENABLED_SNIFF_VIDEO, true)
    override var enabledSniffAudio by BooleanPreference(prefs, PREF_ENABLED_SNIFF_AUDIO, true)
    /**
     * False by default, so the theme starts independent of the system until this is turned on.
     */
    override var themeFollowSystem by BooleanPreference(prefs, PREF_THEME_FOLLOW_SYSTEM, false)
}
