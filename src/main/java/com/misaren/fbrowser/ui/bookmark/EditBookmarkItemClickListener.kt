package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.AdapterView
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder

internal class EditBookmarkItemClickListener(private val folders: List<BookmarkFolder>, private val bookmark: Bookmark) :
    AdapterView.OnItemClickListener {

    /**
     * The picker narrows to the names matching the typed text, so position may not index folders;
     * the folder is found by the picked name. Only the in-memory bookmark changes until the edit
     * is confirmed.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val name = parent?.getItemAtPosition(position)
        val folder = folders.firstOrNull { it.name == name } ?: return
        bookmark.folder_id = folder.id
        bookmark.folder_name = folder.name
    }
}
