/*
 * Sends bookmark sids to the server as one comma-joined string, so [3, 7] becomes "3,7".
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.remote.Retrofiter

suspend fun deleteBookmarksRemote(
    bkSids: MutableList<Int>
) = Retrofiter.api.delBookmarks(bkSids.joinToString(","))
