package com.misaren.fbrowser.web

/**
 * Told by a tab when its title or address changes, so the open tabs can be saved as a snapshot.
 */
interface OnWebDoUpdateSnapshotListener {
    fun onReceivedTitle(index: Int, title: String?)
    fun doUpdateVisitedHistory(index: Int, url: String?)
}
