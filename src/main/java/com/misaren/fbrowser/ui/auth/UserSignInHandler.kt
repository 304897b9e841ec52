/*
 * Keeps the signed-in User and the last bookmark sync time in a private SharedPreferences file,
 * and restores both when the single instance is built. signIn and signOut go through the user
 * setter, which stores the user as Gson JSON and posts it to userInfoChanged. Setting isSyncing
 * posts each change to syncStateChanged. Other code reaches the object through getInstance.
 */
package com.misaren.fbrowser.ui.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import com.misaren.fbrowser.data.model.User
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.utils.TimeHelper

class UserSignInHandler(context: Context) : SignInHandler {

    var user: User? = null
        private set(value) {
            field = value

            // postValue hands the value to the main thread, so the setter can run on any thread;
            // on sign-out, observers receive null.
            userInfoChanged.postValue(field)

            with(prefs.value.edit()) {
                // A null user gives a null string, and putString with null removes the key, so
                // init restores no user next time.
                val str = value?.run { Retrofiter.gson.toJson(this) }
                putString(PREF_USER, str)
                apply()
            }
        }

    var bookmarkSyncTime = 0L
        set(value) {
            field = value
            with(prefs.value.edit()) {
                putLong(PREF_BOOKMARK_SYNC_TIME, value)
                apply()
            }
        }

    var isSyncing = false
        set(value) {
            LogHelper.e("sync", value)
            field = value
            syncStateChanged.postValue(value)
        }

    val userInfoChanged: MutableLiveData<User> = MutableLiveData()
    val syncStateChanged: MutableLiveData<Boolean> = MutableLiveData()

    private val prefs: Lazy<SharedPreferences> = lazy {
        context.applicationContext.getSharedPreferences(PREFS_SIGN_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Must stay below userInfoChanged and prefs, because assigning user here runs the setter,
     * which uses both and writes the same values back.
     */
    init {
        val str = prefs.value.getString(PREF_USER, null)
        str?.apply {
            user = Retrofiter.gson.fromJson(this, User::class.java)
        }
        bookmarkSyncTime = prefs.value.getLong(PREF_BOOKMARK_SYNC_TIME, 0)
    }

    override fun signIn(user: User) {
        this.user = user
    }

    override fun signOut() {
        this.user = null
    }

    override fun isSigned(): Boolean = user != null

    override fun getToken(): String? = user?.token

    /**
     * True once more than SYNC_THRESHOLD (86,400,000 ms, one day) has passed since
     * bookmarkSyncTime; with the default 0, any now above 86,400,000 gives true.
     */
    override fun needSyncBookmark(): Boolean =
            TimeHelper.getNowMills() - bookmarkSyncTime > SYNC_THRESHOLD

    companion object {
        private const val PREFS_SIGN_NAME = "user_sign"
        private const val PREF_USER = "pref_user"
        private const val PREF_BOOKMARK_SYNC_TIME = "pref_bookmark_sync_time"
        private const val SYNC_THRESHOLD = 24 * 60 * 60 * 1000

        @Volatile
        private var INSTANCE: UserSignInHandler? = null
        fun getInstance(): UserSignInHandler {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside stops two threads from creating two instances.
            return INSTANCE ?: synchronized(UserSignInHandler::class.java) {
                INSTANCE ?: UserSignInHandler(ContextHolder.context).also {
                    INSTANCE = it
                }
            }
        }

    }
}
