package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.remote.Retrofiter

/**
 * The folder sid comes from the caller, not from the bookmark itself.
 */
suspend fun updateBookmarkResult(
    it: Bookmark,
    folderSid: Int
) = Retrofiter.api.updateBookmark(
    it.sid,
    it.title,
    it.url,
    folderSid,
    it.folder_name
)
