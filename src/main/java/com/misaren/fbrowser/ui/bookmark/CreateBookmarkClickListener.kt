/*
 * Handles the save button of a dialog that creates a bookmark. It checks the typed name and URL,
 * then asks the fragment's view model on an IO thread whether the URL is already bookmarked. If
 * not, it creates the bookmark in the folder held by the shared selectFolder holder, which the
 * dropdown's select listener fills in. The dialog stays open on every rejection so the input can
 * be corrected.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateBookmarkClickListener(
    private val dialog: AlertDialog,
    private val fragment: BookmarkFragment,
    private val tvName: EditText,
    private val tvUrl:EditText,
    private val selectFolder: Ref.ObjectRef<BookmarkFolder>
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val name = tvName.text
        val url = tvUrl.text.toString()
        // A blank name is tested first, so when both checks fail the toast reports the name error
        // rather than the URL one.
        if (tvName.text.isBlank() ||!URLUtil.isValidUrl(url)){
            Toast.makeText(fragment.requireActivity(), if (tvName.text.isBlank()) R.string.error_name_is_empty else R.string.error_url_is_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The coroutine runs on the Main dispatcher so toasts, adapter changes and the dismiss
        // happen on the UI thread; only the lookup moves to IO.
        fragment.lifecycleScope.launch(Dispatchers.Main){
            val exist= withContext(Dispatchers.IO){
                fragment.viewModel.bookmarkExist(url)
            }
            if (exist){
                Toast.makeText(fragment.requireActivity(),R.string.url_exist,Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The holder must contain a folder by now, since its id and name are read here, after
            // the lookup has finished.
            val bookmark = Bookmark(0, selectFolder.element.id, selectFolder.element.name,name.toString(),url)
            fragment.viewModel.createBookmark(bookmark)
            // Only show the new bookmark if it belongs to the folder currently displayed
            if(bookmark.folder_id == fragment.viewModel.folder.id){
                // Right after the back row and the child folders, e.g. index 3 when three are listed
                // at the root.
                fragment.adapter.add(fragment.viewModel.endOfFolders,bookmark)
            }
            dialog.dismiss()
        }
    }
}
