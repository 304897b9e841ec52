/*
 * Shows a popup menu on a bookmark row's title when the row is long-pressed. The chosen item is
 * sent to the home-quick repository, to the fragment's edit flow, or to the view model and adapter
 * for deletion. The bookmark and its position are read from the holder when the menu item is
 * clicked.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import com.github.nukc.recycleradapter.dsl.ViewHolderDsl
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.ui.homequick.HomeQuickRepository

internal class BookmarkItemLongClickListener(private val renderer: BookmarkProviders, private val holder: ViewHolderDsl<Bookmark>) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {
        PopupMenu(renderer.fragment.requireActivity(), holder.containerView.findViewById(R.id.tv_title)).apply {
        inflate(R.menu.bookmark_item)
        setOnMenuItemClickListener {
            when(it.itemId){
            R.id.menu_add_to_home -> {
                HomeQuickRepository.addToHomeQuick(renderer.fragment.lifecycleScope, holder.data.title, holder.data.url)
            }

            R.id.menu_edit -> {
                renderer.fragment.editBookmark(holder.adapterPosition, holder.data)
            }
            R.id.menu_delete -> {
                renderer.fragment.viewModel.deleteBookmark(holder.data)
                // The row is removed from the adapter right after the view model delete, so the
                // list shows the change at once.
                renderer.fragment.adapter.remove(holder.adapterPosition)
            }
                }
            // Returning false marks the menu click as not consumed.
            false
            }
        }.show()
        // Returning true consumes the long press, so no normal click follows it.
        return true
    }
}
