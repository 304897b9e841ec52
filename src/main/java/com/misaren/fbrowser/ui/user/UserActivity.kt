/*
 * Shows the signed-in user's profile: the nickname as the toolbar title, the avatar, the bookmark
 * sync status and a sign-out action. All of it is wired only when UserSignInHandler holds a user;
 * otherwise the screen keeps just its layout and toolbar. The sync status is read from the handler
 * on creation and then follows its syncStateChanged LiveData, swapping between a progress view and
 * a last-synced text. Tapping the sync row starts BookmarkSyncHandler.sync unless the handler
 * reports a sync already running.
 */
package com.misaren.fbrowser.ui.user

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.remote.sync.BookmarkSyncHandler
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.utils.TimeHelper

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class UserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)

        setupToolbar(findViewById(R.id.toolbar))

        UserSignInHandler.getInstance().user?.also { user ->
            supportActionBar?.title = user.nickname
            // If the avatar fails to load, Glide shows the default avatar drawable instead.
            Glide.with(findViewById<ImageView>(R.id.iv_avatar).context).load(user.avatar)
                .error(R.drawable.avatar_default)
                .into(findViewById(R.id.iv_avatar))

            // A sync time of zero or below means bookmarks were never synced and shows the
            // unsynced text; a positive time is shown as a span relative to now.
            findViewById<TextView>(R.id.tv_sync_bookmark_text).text = getString(R.string.sync_bookmarks_time,
                    if (UserSignInHandler.getInstance().bookmarkSyncTime <= 0) getString(R.string.unsynced)
                    else TimeHelper.getFriendlyTimeSpanByNow(UserSignInHandler.getInstance().bookmarkSyncTime))
            // A sync already running when the screen opens shows its progress at once.
            if (UserSignInHandler.getInstance().isSyncing) {
                setupWhenSyncingBookmark()
            }
            findViewById<ConstraintLayout>(R.id.layout_sync_bookmark).setOnClickListener {
                if (UserSignInHandler.getInstance().isSyncing) {
                    Toast.makeText(this, R.string.syncing, Toast.LENGTH_SHORT).show()
                } else {
                    BookmarkSyncHandler.sync()
                }
            }

            findViewById<FrameLayout>(R.id.layout_sign_out).setOnClickListener {
                // 询问用户是否退出登录
                MaterialAlertDialogBuilder(this@UserActivity)
                        .setMessage(R.string.do_you_want_to_log_out)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            UserSignInHandler.getInstance().signOut()
                            // The screen closes after sign-out because its content exists only for
                            // a signed-in user.
                            finish()
                        }
                        .setNegativeButton(android.R.string.no, null)
                        .show()
            }

            // True means a sync has started and false that it has ended; the observer is bound to
            // this activity's lifecycle.
            UserSignInHandler.getInstance().syncStateChanged.observe(this, Observer {
                if (it) {
                    setupWhenSyncingBookmark()
                } else {
                    setupWhenSyncCompleted()
                }
            })
        }
    }

    private fun setupWhenSyncingBookmark() {
        findViewById<TextView>(R.id.tv_click_to_sync).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress_sync_bookmark).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_sync_bookmark_text).text = getString(R.string.syncing)
    }

    private fun setupWhenSyncCompleted() {
        findViewById<TextView>(R.id.tv_click_to_sync).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progress_sync_bookmark).visibility = View.GONE
        // The sync time is read again here, so the text shows the time of the sync that just
        // ended, formatted as in onCreate.
        findViewById<TextView>(R.id.tv_sync_bookmark_text).text = getString(R.string.sync_bookmarks_time,
                if (UserSignInHandler.getInstance().bookmarkSyncTime <= 0) getString(R.string.unsynced)
                else TimeHelper.getFriendlyTimeSpanByNow(UserSignInHandler.getInstance().bookmarkSyncTime))
    }
}
