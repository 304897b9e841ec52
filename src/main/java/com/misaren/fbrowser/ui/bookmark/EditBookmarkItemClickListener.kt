package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.AdapterView
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder

internal class EditBookmarkItemClickListener(private val folders: List<BookmarkFolder>, private val bookmark: Bookmark) :
    AdapterView.OnItemClickListener {

    /**
     * position indexes folders directly, so the list must match the picker's item order. Only the
     * in-memory bookmark changes until the edit is confirmed.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val folder = folders[position]
        bookmark.folder_id = folder.id
        bookmark.folder_name = folder.name
    }
}
