/*
 * Deletes a bookmark remotely by its server sid, not its local id.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.remote.Retrofiter

suspend fun deleteBookmarkRemote(bookmark: Bookmark) = Retrofiter.api.delBookmark(bookmark.sid)
