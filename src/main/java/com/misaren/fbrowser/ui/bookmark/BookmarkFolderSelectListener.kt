package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.AdapterView
import com.misaren.fbrowser.data.model.BookmarkFolder
import kotlin.jvm.internal.Ref

class BookmarkFolderSelectListener(
    private val selectFolder: Ref.ObjectRef<BookmarkFolder>,
    private val folders: List<BookmarkFolder>
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Stores the tapped folder in the shared holder; position indexes folders, so both lists
        // need the same order.
        selectFolder.element = folders[position]
    }

}
