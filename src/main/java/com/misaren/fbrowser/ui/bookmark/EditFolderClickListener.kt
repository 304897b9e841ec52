/*
 * Handles the confirm click of the edit-folder dialog. A blank name shows a toast and keeps the
 * dialog open. Otherwise the name is stored, the view model saves the folder, and its row is
 * refreshed or removed before the dialog closes.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.BookmarkFolder

internal class EditFolderClickListener(
    private val dialog: AlertDialog,
    private val fragment: BookmarkFragment,
    private val tvName: EditText,
    private val folder: BookmarkFolder,
    private val position: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (tvName.text.isBlank()) {
            Toast.makeText(fragment.requireActivity(), R.string.error_name_is_empty, Toast.LENGTH_SHORT).show()
        } else {
            folder.name = tvName.text.toString()
            fragment.viewModel.updateFolder(folder)
            // The parent picker may have changed parent_id before this click, so a folder no
            // longer under the shown folder leaves the list.
            if (folder.parent_id != fragment.viewModel.folder.id) {
                fragment.viewModel.data.remove(folder)
                fragment.adapter.remove(position)  //如果移动到别的位置
            } else {
                fragment.adapter.notifyItemChanged(position)
            }
            dialog.dismiss()
        }
    }
}
