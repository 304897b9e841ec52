/*
 * Deletes one folder on the server, using its sid rather than its local id.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.data.remote.Retrofiter

suspend fun deleteFolderRemote(folder: BookmarkFolder) = Retrofiter.api.delBookmarkFolder(folder.sid)
