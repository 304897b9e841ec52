package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.AdapterView
import com.misaren.fbrowser.data.model.BookmarkFolder

internal class EditFolderItemClickListener(private val folders: List<BookmarkFolder>, private val folder: BookmarkFolder) : AdapterView.OnItemClickListener {

    /**
     * Only sets the new parent on the folder object. The picker narrows to the names matching the
     * typed text, so the new parent is found by the picked name (never the folder itself), not by
     * position.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val name = parent?.getItemAtPosition(position)
        val newParent = folders.firstOrNull { it.id != folder.id && it.name == name } ?: return
        folder.parent_id = newParent.id
        folder.parent_name = newParent.name
    }
}
