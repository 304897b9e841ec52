package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.AdapterView
import com.misaren.fbrowser.data.model.BookmarkFolder

internal class EditFolderItemClickListener(private val folders: List<BookmarkFolder>, private val folder: BookmarkFolder) : AdapterView.OnItemClickListener {

    /**
     * Only sets the new parent on the folder object. position must follow the order of folders.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val f = folders[position]
        folder.parent_id = f.id
        folder.parent_name = f.name
    }
}
