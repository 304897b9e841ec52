/*
 * Keeps a set of counters, flags, timestamps and a path in one private SharedPreferences file
 * named by PREFS_NAME, and exposes each one as a property of InstructionStorage. Each property is
 * delegated to a typed preference wrapper, which gets the same lazy file handle, its own key
 * constant and a value passed as the third argument. getInstance hands out one shared instance.
 * The file is opened only when some property is first read or written, so ContextHolder must
 * already hold a context by then.
 */
package com.misaren.fbrowser.extra

import android.content.Context
import android.content.SharedPreferences
import com.misaren.fbrowser.data.db.BooleanPreference
import com.misaren.fbrowser.data.db.IntPreference
import com.misaren.fbrowser.data.db.LongPreference
import com.misaren.fbrowser.data.db.StringPreference
import com.misaren.fbrowser.utils.ContextHolder

class SharedPreferenceInstructionStorage : InstructionStorage {
    companion object {
        private const val PREFS_NAME = "instructions"
        /**
         * Volatile, so a thread that sees a non-null value outside the lock also sees a fully
         * built instance.
         */
        @Volatile
        private var sharedInstance: SharedPreferenceInstructionStorage? = null
        private const val PREF_FORCE_REPLACE_SEARCH_ENGINE_MAX_ID = "pref_force_replace_search_engine_max_id"
        private const val PREF_FORCE_ADD_HOME_QUICK_MAX_ID = "pref_force_add_home_quick_max_id"
        private const val PREF_ENTER_READ_MODE_SHOW_TIPS_COUNT = "pref_enter_read_mode_show_tips_count"
        private const val PREF_ENTER_READ_MODE_SHOW_TIPS_TIME = "pref_enter_read_mode_show_tips_time"
        private const val PREF_ENTER_READ_MODE_TIPS_TIME = "pref_enter_read_mode_tips_time"
        private const val PREF_ENTER_READ_MODE_TIPS_COUNT = "pref_enter_read_mode_tips_count"
        private const val PREF_ENTER_VIDEO_HISTORY_TIPS = "pref_enter_video_history_tips"
        private const val PREF_SHOW_READ_MODE_COLLECT_DIALOG_COUNT =
            "pref_show_read_mode_collect_dialog_count"
        private const val PREF_SHOW_READ_MODE_COLLECT_DIALOG_TIME =
            "pref_show_read_mode_collect_dialog_time"
        private const val PREF_SNIFF_AUDIO_TIPS_COUNT = "pref_sniff_audio_tips_count"
        private const val PREF_SNIFF_AUDIO_TIPS_TIME = "pref_sniff_audio_tips_time"
        private const val PREF_GUIDE_VERSION_CODE = "pref_guide_version_code"
        private const val PREF_LAST_REFRESH_HOME_QUICK_TIME = "pref_last_refresh_home_quick_time"
        private const val PREF_BANNER_PATH = "pref_banner_path"

        /**
         * Double-checked: once the instance exists, the first read returns it without locking, and
         * the second read inside the lock stops two racing threads from each creating one.
         */
        fun getInstance(): SharedPreferenceInstructionStorage {
            return sharedInstance ?: synchronized(SharedPreferenceInstructionStorage::class.java) {
                sharedInstance ?: SharedPreferenceInstructionStorage().also {
                    sharedInstance = it
                }
            }
        }
    }

    // Handed to the preference delegates unresolved, so the file is opened on first access
    private val prefs: Lazy<SharedPreferences> = lazy {
        // Runs once, on the first property access through any delegate, so ContextHolder.context
        // must be available at that moment rather than when the instance is constructed.
        ContextHolder.context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Every read and write goes through the delegate, and this class keeps no backing field of its
     * own for these properties.
     */
    override var forceReplaceSearchEngineMaxId: Int by IntPreference(
        prefs,PREF_FORCE_REPLACE_SEARCH_ENGINE_MAX_ID,0
    )

    override var forceAddHomeQuickMaxId: Int by IntPreference(prefs,PREF_FORCE_ADD_HOME_QUICK_MAX_ID,0)

    override var enterReadModeShowTipsCount: Int by IntPreference(prefs,PREF_ENTER_READ_MODE_SHOW_TIPS_COUNT,0)

    override var enterReadModeShowTipsTime: String? by StringPreference(prefs,PREF_ENTER_READ_MODE_SHOW_TIPS_TIME,null)

    override var enterReadModeTipsTime: String? by StringPreference(prefs,PREF_ENTER_READ_MODE_TIPS_TIME,null)

    override var enterReadModeTipsCount: Int by IntPreference(prefs,PREF_ENTER_READ_MODE_TIPS_COUNT,0)

    /**
     * This is the only delegate given true as its third argument; the others get zero or null.
     */
    override var enterVideoHistoryTips: Boolean by BooleanPreference(prefs,PREF_ENTER_VIDEO_HISTORY_TIPS,true)

    override var showReadModeCollectDialogCount: Int by IntPreference(prefs,PREF_SHOW_READ_MODE_COLLECT_DIALOG_COUNT,0)

    override var showReadModeCollectDialogTime: String? by StringPreference(prefs,PREF_SHOW_READ_MODE_COLLECT_DIALOG_TIME,null)

    override var sniffAudioTipsCount: Int by IntPreference(prefs,PREF_SNIFF_AUDIO_TIPS_COUNT,0)

    override var sniffAudioTipsTime: String? by StringPreference(prefs,PREF_SNIFF_AUDIO_TIPS_TIME,null)

    override var guideVersionCode: Int by IntPreference(prefs,PREF_GUIDE_VERSION_CODE,0)

    /**
     * The only time-named property held as a Long; the other time properties are nullable Strings.
     */
    override var lastRefreshHomeQuickTime: Long by LongPreference(prefs,PREF_LAST_REFRESH_HOME_QUICK_TIME,0L)

    override var bannerPath: String? by StringPreference(prefs,PREF_BANNER_PATH,null)
}
