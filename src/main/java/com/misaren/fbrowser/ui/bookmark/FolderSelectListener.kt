package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.AdapterView
import com.misaren.fbrowser.data.model.BookmarkFolder
import kotlin.jvm.internal.Ref

class FolderSelectListener(
    private val selectFolder: Ref.ObjectRef<BookmarkFolder>,
    private val folders: List<BookmarkFolder>
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Stores the tapped folder in the shared holder. The dropdown narrows to the names matching
        // the typed text, so position may not index folders; the folder is found by the picked name.
        val name = parent?.getItemAtPosition(position)
        folders.firstOrNull { it.name == name }?.let { selectFolder.element = it }
    }

}
