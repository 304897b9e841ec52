/*
 * Handles the confirm click of the edit-bookmark dialog. A blank name or a URL that
 * URLUtil.isValidUrl rejects shows a toast and keeps the dialog open. Otherwise the text fields
 * are copied into the bookmark and the view model saves it. The list row is then refreshed or
 * removed, and the dialog closes.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.Bookmark

internal class EditBookmarkClickListener(
    private val dialog: AlertDialog,
    private val fragment: BookmarkFragment,
    private val tvName: EditText,
    private val tvUrl: EditText,
    private val bookmark: Bookmark,
    private val position: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (tvName.text.isBlank()) {
            Toast.makeText(fragment.requireActivity(), R.string.error_name_is_empty, Toast.LENGTH_SHORT).show()
        } else if (URLUtil.isValidUrl(tvUrl.text.toString())) {
            bookmark.title = tvName.text.toString()
            bookmark.url = tvUrl.text.toString()
            fragment.viewModel.updateBookmark(bookmark)
            // The folder picker may have changed folder_id before this click. A bookmark no longer
            // in the folder being shown is dropped from both the view model's data and the
            // adapter.
            if (bookmark.folder_id != fragment.viewModel.folder.id) {
                fragment.viewModel.data.remove(bookmark)
                fragment.adapter.remove(position)  //如果移动到别的位置
            } else {
                fragment.adapter.notifyItemChanged(position)
            }
            dialog.dismiss()
        } else {
            Toast.makeText(fragment.requireActivity(), R.string.error_url_is_empty, Toast.LENGTH_SHORT).show()
        }
    }
}
