/*
 * Registers two item types with a recycler adapter builder. Folder rows get their listeners and
 * binding from FolderItemListeners and FolderItemBinder, while bookmark rows are wired here.
 * Bookmark handlers read the fragment view model's editMode and addModel flags each time they are
 * clicked or bound, so a flag change only shows after the rows are rebound. Each Bookmark's own
 * selected and isHomeQuick fields hold the row state, and selection is also reported to the view
 * model by adapter position.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.github.nukc.recycleradapter.dsl.BuilderDsl
import com.github.nukc.recycleradapter.dsl.ProviderDsl
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.ui.homequick.HomeQuickRepository
import com.misaren.fbrowser.view.theme.ThemeImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.drakeet.floo.Floo

/**
 * Acts as the adapter's builder block, and passes itself to the helper listeners so they can reach
 * the fragment.
 */
internal class BookmarkProviders(val fragment: BookmarkFragment) : (BuilderDsl) -> Unit {
    override fun invoke(dsl: BuilderDsl) {
        with(dsl) {
            val folderProvider = ProviderDsl(BookmarkFolder::class.java)
            folderProvider.res(R.layout.item_bookmark_folder, FolderItemListeners(this@BookmarkProviders))
            folderProvider.bind(FolderItemBinder(this@BookmarkProviders))
            builder.register(folderProvider.build())
            val bookmarkProvider = ProviderDsl(Bookmark::class.java)
            // The listeners read data and adapterPosition only when they fire, so they act on
            // whichever bookmark the holder is showing at that moment.
            bookmarkProvider.res(R.layout.item_bookmark) {
                itemView.setOnClickListener {
                    if (fragment.viewModel.editMode) {
                        // The checkbox is updated in code here, so its isPressed check below is
                        // false and setItemSelected is not called a second time.
                        data.selected = !data.selected
                        containerView.findViewById<CheckBox>(R.id.cb_selected).isChecked =
                            data.selected
                        fragment.viewModel.setItemSelected(adapterPosition, data.selected)
                    } else {
                        // Outside edit mode a tap opens the url and closes the bookmark screen.
                        Floo.navigation(fragment.requireContext(), data.url).start()
                        fragment.requireActivity().finish()
                    }
                }
                // Long clicks are handled by a separate listener that is given both this provider
                // and the holder.
                itemView.setOnLongClickListener(BookmarkItemLongClickListener(this@BookmarkProviders, this))
                containerView.findViewById<CheckBox>(R.id.cb_selected)
                    .setOnCheckedChangeListener { buttonView, isChecked ->
                        // Only react to user taps, not to programmatic changes
                        if (buttonView.isPressed) {
                            data.selected = isChecked
                            fragment.viewModel.setItemSelected(adapterPosition, isChecked)
                        }
                    }
                // Toggles the bookmark in the home quick list
                containerView.findViewById<ThemeImageView>(R.id.iv_add)
                    .setOnClickListener {
                        fragment.lifecycleScope.launch {
                            // exist returns a count. Any value above zero means the url is already
                            // a home quick entry, so the tap removes it; zero adds it. For
                            // example, a count of 1 deletes the entry and switches the icon to
                            // ic_web_add.
                            if (AppDatabase.getInstance().homeQuickDao()
                                    .exist(data.url) > 0
                            ) {
                                HomeQuickRepository.deleteHomeQuick(
                                    fragment.lifecycleScope,
                                    data.url
                                )
                                // The flag is kept on the model so that a later bind shows the
                                // same icon as this tap.
                                data.isHomeQuick = false
                                withContext(Dispatchers.Main) {
                                    containerView.findViewById<ThemeImageView>(R.id.iv_add)
                                        .setImageResource(R.drawable.ic_web_add)
                                }
                            } else {
                                HomeQuickRepository.addToHomeQuick(
                                    fragment.lifecycleScope,
                                    data.title,
                                    data.url
                                )
                                data.isHomeQuick = true
                                withContext(Dispatchers.Main) {
                                    containerView.findViewById<ThemeImageView>(R.id.iv_add)
                                        .setImageResource(R.drawable.ic_web_added)
                                }
                            }
                        }
                    }
            }
            bookmarkProvider.bind {
                containerView.findViewById<TextView>(R.id.tv_title).text = data.title
                containerView.findViewById<TextView>(R.id.tv_url).text = data.url
                // In edit mode the checkbox takes the icon's place. The icon is made INVISIBLE so
                // it keeps its space, while outside edit mode the checkbox is GONE.
                if (fragment.viewModel.editMode) {
                    containerView.findViewById<CheckBox>(R.id.cb_selected).visibility =
                        View.VISIBLE
                    containerView.findViewById<ImageView>(R.id.iv_icon).visibility =
                        View.INVISIBLE
                } else {
                    containerView.findViewById<CheckBox>(R.id.cb_selected).visibility =
                        View.GONE
                    containerView.findViewById<ImageView>(R.id.iv_icon).visibility =
                        View.VISIBLE
                }
                // Set on every bind so a recycled holder does not keep the previous row's check.
                // The isPressed guard stops this from being reported as a user choice.
                containerView.findViewById<CheckBox>(R.id.cb_selected).isChecked = data.selected
                // The add toggle appears only when addModel is set. Its icon follows isHomeQuick,
                // and INVISIBLE keeps the row layout stable.
                if (fragment.viewModel.addModel) {
                    if (data.isHomeQuick) {
                        containerView.findViewById<ThemeImageView>(R.id.iv_add)
                            .setImageResource(R.drawable.ic_web_added)
                    } else {
                        containerView.findViewById<ThemeImageView>(R.id.iv_add)
                            .setImageResource(R.drawable.ic_web_add)
                    }
                    containerView.findViewById<ThemeImageView>(R.id.iv_add).visibility =
                        View.VISIBLE
                } else {
                    containerView.findViewById<ThemeImageView>(R.id.iv_add).visibility =
                        View.INVISIBLE
                }
            }
            builder.register(bookmarkProvider.build())
        }
    }
}
