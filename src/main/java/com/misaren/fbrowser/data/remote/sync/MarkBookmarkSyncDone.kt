/*
 * Stamps the bookmark sync time with now and clears the isSyncing flag that startBookmarkSync set.
 */
package com.misaren.fbrowser.data.remote.sync

import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.utils.TimeHelper

internal fun markBookmarkSyncDone() {
    val userSignInHandler = UserSignInHandler.getInstance()
    userSignInHandler.bookmarkSyncTime = TimeHelper.getNowMills()
    userSignInHandler.isSyncing = false
}
