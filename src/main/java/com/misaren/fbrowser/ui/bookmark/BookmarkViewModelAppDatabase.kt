/*
 * Supplies the shared AppDatabase instance when invoked as a function.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.db.AppDatabase

object BookmarkViewModelAppDatabase : Function0<AppDatabase> {
    override fun invoke() = AppDatabase.getInstance()
}
