/*
 * Deletes several folders on the server in one call, with their sids joined by commas.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.remote.Retrofiter

suspend fun deleteFoldersRemote(
    fSids: MutableList<Int>
) = Retrofiter.api.delBookmarkFolders(fSids.joinToString(","))
