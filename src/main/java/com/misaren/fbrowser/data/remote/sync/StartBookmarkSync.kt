package com.misaren.fbrowser.data.remote.sync

import com.misaren.fbrowser.ui.auth.UserSignInHandler
import kotlinx.coroutines.CoroutineScope

// Folders are synced first; bookmarks follow once the folders are done.
internal suspend fun CoroutineScope.startBookmarkSync() {
    // Set before the folder pass starts; markBookmarkSyncDone clears it again.
    UserSignInHandler.getInstance().isSyncing = true
    BookmarkSyncHandler.syncFolders {
        syncBookmarksAfterFolders()
    }
}
