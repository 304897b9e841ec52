/*
 * Handles the bookmark screen's delete button. If the fragment's view model reports a selection,
 * it shows a confirmation dialog and wires that dialog's confirm and cancel buttons. Otherwise it
 * shows a short toast asking the user to select an item.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R

internal class DeleteBookmarkClickListener(
    val fragment: BookmarkFragment
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (fragment.viewModel.checkHasSelected()) {
            val view = View.inflate(fragment.requireActivity(), R.layout.dialog_history_delete, null)
            view.findViewById<TextView>(R.id.tv_content)?.run {
                // The selectedAll flag chooses the delete-all wording over the plain delete
                // wording.
                text = if (fragment.viewModel.selectedAll) {
                    fragment.getString(R.string.title_delete_all_bookmarks)
                } else {
                    fragment.getString(R.string.title_delete_bookmarks)
                }
            }

            val dialog = MaterialAlertDialogBuilder(fragment.requireActivity())
                .setView(view)
                .show()

            view.findViewById<MaterialButton>(R.id.btn_confirm)
                .setOnClickListener(DeleteConfirmListener(this, dialog))
            view.findViewById<MaterialButton>(R.id.btn_cancel)
                .setOnClickListener(CancelListener(dialog))
        } else {
            // An empty selection shows no dialog.
            Toast.makeText(
                fragment.requireActivity(),
                R.string.please_select_one,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
