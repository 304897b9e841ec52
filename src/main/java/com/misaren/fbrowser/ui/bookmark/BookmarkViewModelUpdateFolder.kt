/*
 * Saves an edited folder locally and refreshes the child-folder list. When signed in, it sends the
 * folder to the server with its parent's sid and marks it synced only if the call succeeds.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.data.remote.Retrofiter

suspend fun BookmarkViewModel.updateFolderCoroutine(folder: BookmarkFolder) {
    folder.synced = false
    appDatabase.bookmarkDao().updateFolder(folder)
    refreshChildFolders()
    if (!isSigned()) return
    val parentFolderSid = appDatabase.bookmarkDao().getFolderSid(folder.parent_id)
    val res = fetch {
        // A null parent_name goes to the API as an empty string.
        Retrofiter.api.updateBookmarkFolder(
            folder.sid,
            folder.name,
            parentFolderSid,
            folder.parent_name ?: ""
        )
    }.isSuccess
    if (res) {
        folder.synced = true
        appDatabase.bookmarkDao().updateFolderSynced(folder.id)
    }
}
