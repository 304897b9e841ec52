/*
 * Asks the server to delete everything in the current folder, using that folder's sid.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.remote.Retrofiter

suspend fun BookmarkViewModel.deleteAllInFolderRemote() = Retrofiter.api.delAllByFolderId(folder.sid)
