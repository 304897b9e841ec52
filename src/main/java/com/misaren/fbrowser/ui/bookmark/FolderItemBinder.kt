/*
 * Binds a folder row by setting its title and then choosing between the checkbox and the icon
 * based on the view model's edit mode. The back entry, matched by identity, always keeps its icon.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.github.nukc.recycleradapter.dsl.ViewHolderDsl
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.BookmarkFolder

internal class FolderItemBinder(private val builder: BookmarkProviders)
    : (ViewHolderDsl<BookmarkFolder>) -> Unit {

    override fun invoke(holder: ViewHolderDsl<BookmarkFolder>) {
        holder.containerView.findViewById<TextView>(R.id.tv_title).text = holder.data.name
        val cb_selected = holder.containerView.findViewById<CheckBox>(R.id.cb_selected)
        val iv_icon = holder.containerView.findViewById<ImageView>(R.id.iv_icon)

        // 根据当前是否为编辑模式, 设置文件夹条目的item样式
        if (builder.fragment.viewModel.editMode && holder.data !== builder.fragment.viewModel.back) {
            cb_selected.visibility = View.VISIBLE
            iv_icon.visibility = View.INVISIBLE
        } else {
            cb_selected.visibility = View.GONE
            iv_icon.visibility = View.VISIBLE
        }

        // Setting the checkbox on every bind keeps a recycled view from showing another folder's
        // selection.
        cb_selected.isChecked = holder.data.selected
    }
}
