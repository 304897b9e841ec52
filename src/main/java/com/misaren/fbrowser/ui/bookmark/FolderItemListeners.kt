/*
 * Wires click, long-click and checkbox listeners onto a folder row. In edit mode, a click toggles
 * the folder's selected flag and reports its position to the view model. Otherwise the click
 * enters the folder, turns load-more back on and clears the adapter. A long press offers edit and
 * delete, but not on the back entry.
 */
package com.misaren.fbrowser.ui.bookmark

import android.widget.CheckBox
import androidx.appcompat.widget.PopupMenu
import com.github.nukc.recycleradapter.dsl.ViewHolderDsl
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.BookmarkFolder

internal class FolderItemListeners(private val builder: BookmarkProviders)
    : (ViewHolderDsl<BookmarkFolder>) -> Unit {

    override fun invoke(holder: ViewHolderDsl<BookmarkFolder>) {
        holder.itemView.setOnClickListener {
            // The identity check against back keeps the back entry navigable even in edit mode.
            if (builder.fragment.viewModel.editMode && holder.data !== builder.fragment.viewModel.back) {
                // 如果在编辑模式下
                holder.data.selected = !holder.data.selected

                val cb_selected = holder.containerView.findViewById<CheckBox>(R.id.cb_selected)
                cb_selected.isChecked = holder.data.selected
                builder.fragment.viewModel.setItemSelected(holder.adapterPosition, holder.data.selected)

            } else {
                // 如果不在编辑模式下
                builder.fragment.viewModel.enterFolder(holder.data)
                builder.fragment.loadMoreWrapper.setLoadMoreEnabled(true)
                // Clearing drops the old folder's rows, and load-more has already been turned back
                // on by this point.
                builder.fragment.adapter.clear()
            }
        }

        holder.itemView.setOnLongClickListener {
            // Returning false leaves the back entry's long press unconsumed, and no menu is shown.
            if (holder.data === builder.fragment.viewModel.back) return@setOnLongClickListener false
            PopupMenu(builder.fragment.requireActivity(), holder.containerView.findViewById(R.id.tv_title)).apply {
                inflate(R.menu.bookmark_folder_item)
                setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.menu_edit -> {
                            builder.fragment.editFolder(holder.adapterPosition, holder.data)
                        }
                        R.id.menu_delete -> {
                            builder.fragment.viewModel.deleteFolder(holder.data)
                            builder.fragment.adapter.remove(holder.adapterPosition)
                        }
                    }
                    false
                }
            }.show()
            true
        }

        holder.containerView.findViewById<CheckBox>(R.id.cb_selected).setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) {
                holder.data.selected = isChecked
                builder.fragment.viewModel.setItemSelected(holder.adapterPosition, isChecked)
            }
        }
    }
}
