/*
 * Suspending wrapper that reaches the bookmark-folder list endpoint through Retrofiter.api.
 */
package com.misaren.fbrowser.data.remote.sync

import com.misaren.fbrowser.data.remote.Retrofiter

internal suspend fun fetchAllBookmarkFolders() = Retrofiter.api.getAllBookmarkFolders()
