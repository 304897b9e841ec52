/*
 * Handles the save button of a dialog that creates a folder. It rejects a blank name, checks on an
 * IO thread whether a folder with that name exists, and otherwise creates a folder whose parent is
 * the one in the shared selectFolder holder.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.BookmarkFolder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateFolderClickListener(
    private val dialog: AlertDialog,
    private val fragment: BookmarkFragment,
    private val tvName: EditText,
    private val selectFolder: Ref.ObjectRef<BookmarkFolder>
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        if (tvName.text.isBlank()) {
            Toast.makeText(fragment.requireActivity(), R.string.error_name_is_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The name is copied to a String before the coroutine starts, so the name that is checked
        // and the name that is stored stay the same even if the field is edited meanwhile.
        val name = tvName.text.toString()
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            val exist = withContext(Dispatchers.IO) {
                fragment.viewModel.folderExist(name)
            }

            if (exist) {
                Toast.makeText(fragment.requireActivity(), R.string.folder_exist, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The parent id and name come from the holder, which must contain a folder at this
            // point.
            val folder = BookmarkFolder(
                0,
                name,
                selectFolder.element.id,
                selectFolder.element.name
            )
            fragment.viewModel.createFolder(folder)
            dialog.dismiss()
        }
    }
}
