/*
 * On click, asks the owner's fragment view model to delete, then dismisses the confirmation
 * dialog.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DeleteConfirmListener(private val owner: DeleteBookmarkClickListener, private val dialog: AlertDialog) :
        View.OnClickListener {

    override fun onClick(v: View) {
        owner.fragment.viewModel.deletes()
        dialog.dismiss()
    }
}
