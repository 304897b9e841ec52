/*
 * Sets up the list inside the bottom-sheet menu. Each MenuOption row is inflated and then bound by
 * MenuItemBinder. A click on a row runs a fragment action picked by the option's string resource,
 * applied to choseData, the bookmark or folder the menu was opened for. Every click, matched or
 * not, then dismisses the dialog.
 */
package com.misaren.fbrowser.ui.bookmark

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.github.nukc.recycleradapter.dsl.BuilderDsl
import com.github.nukc.recycleradapter.dsl.ProviderDsl
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.data.model.MenuOption
import com.misaren.fbrowser.ui.homequick.HomeQuickRepository

internal class MenuMoreBuilder(
    private val fragment: BookmarkFragment,
    private val choseData: Any,
    private val dialog: BottomSheetDialog,
) : (BuilderDsl) -> Unit {

    override fun invoke(dsl: BuilderDsl) {
        dsl.builder.register(
            ProviderDsl(MenuOption::class.java).apply {
                res(R.layout.item_menu_more) {
                    itemView.setOnClickListener {
                        // Options are told apart only by their label resource id, so two options
                        // with the same label run the same branch. An id that matches no branch
                        // just closes the menu.
                        when (data.stringRes) {
                            R.string.new_folder -> {
                                fragment.createFolder()
                            }
                            R.string.new_bookmark -> {
                                fragment.createBookmark()
                            }
                            R.string.add_to_home -> {
                                // Adding to home uses only a bookmark's title and URL, so for a
                                // folder this branch does nothing.
                                if (choseData is Bookmark) {
                                    HomeQuickRepository.addToHomeQuick(fragment.lifecycleScope, choseData.title, choseData.url)
                                }
                            }
                            R.string.edit -> {
                                if (choseData is Bookmark) { //编辑收藏项
                                    // The row is found by matching id, not by reference. This
                                    // gives both its index and the adapter's own instance, which
                                    // the edit listeners change in place.
                                    fragment.adapter.items.forEachIndexed { index, any ->
                                        if (any is Bookmark) {
                                            if (choseData.id == any.id) {
                                                fragment.editBookmark(index, any)
                                            }
                                        }
                                    }
                                } else if (choseData is BookmarkFolder) { //编辑收藏夹
                                    // Folders get the same id lookup, compared only against other
                                    // folders in the adapter.
                                    fragment.adapter.items.forEachIndexed { index, any ->
                                        if (any is BookmarkFolder) {
                                            if (choseData.id == any.id) {
                                                fragment.editFolder(index, any)
                                            }
                                        }
                                    }
                                }
                            }
                            R.string.share -> {
                                if (choseData is Bookmark) {
                                    val shareIntent = Intent()
                                    // Sends the URL as plain text through the system chooser,
                                    // titled with the bookmark's title.
                                    shareIntent.let { intent ->
                                        intent.action = Intent.ACTION_SEND
                                        intent.type = "text/plain"
                                        intent.putExtra(Intent.EXTRA_TEXT, choseData.url)
                                        fragment.startActivity(Intent.createChooser(intent, choseData.title))
                                    }
                                }
                            }
                        }
                        dialog.dismiss()
                    }
                }
                bind(MenuItemBinder)
            }.build()
        )
    }
}
