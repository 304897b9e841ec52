/*
 * Shows saved books in a three-column grid that ends with a single "more" tile. Books arrive a
 * page at a time from BookshelfViewModel. The load-more listener asks for each page, and the books
 * observer inserts it before that tile. Tapping a book opens it. A long press or the menu deletes
 * one book or clears them all, and the menu also adds or removes the bookshelf tile on the home
 * wall. Deletes go to both the view model and the adapter, so the two lists stay in step.
 */
package com.misaren.fbrowser.ui.book

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.ProviderDsl
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.data.model.book.BookItem
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.extension.loadmore
import com.misaren.fbrowser.ui.MainActivity
import com.misaren.fbrowser.ui.base.BaseBackToMainActivity
import com.misaren.fbrowser.utils.ColorGenerator
import com.misaren.fbrowser.view.GridItemDecoration
import com.misaren.fbrowser.view.funwall.FunWallViewType
import com.misaren.fbrowser.view.funwall.FunWaller
import com.misaren.fbrowser.web.readmode.ReadModeHandler
import kotlinx.android.synthetic.main.activity_bookshelf.*

class BookshelfActivity : BaseBackToMainActivity() {
    val viewModel by viewModels<BookshelfViewModel>()
    // Holds BookItem tiles followed by exactly one String tile; insert positions assume the String
    // tile is last.
    private lateinit var adapter: RecyclerAdapter
    // Turned off once a page comes back shorter than 21 books.
    private lateinit var loadMoreWrapper: LoadMoreWrapper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookshelf)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        // Spacing of 16dp, converted to pixels.
        recycler_view.addItemDecoration(GridItemDecoration(16f.dp.toInt()))
        // Providers are chosen by item class, so BookItem rows get the book layout and the String
        // added below gets the "more" layout.
        adapter = recycler_view.setup(GridLayoutManager(this, 3)) {
            builder.register(ProviderDsl(BookItem::class.java).apply {
                res(R.layout.item_bookshelf) {
                    this.itemView.setOnClickListener {
                        // Opened as a book, so the URL is registered for automatic reading mode
                        // before MainActivity starts.
                        open(this.data.url, true)
                    }
                    this.itemView.setOnLongClickListener {
                        PopupMenu(it.context, containerView.findViewById<ImageFilterView>(R.id.iv_cover)).apply {
                            inflate(R.menu.bookshelf_item)
                            setOnMenuItemClickListener { item ->
                                when (item.itemId) {
                                    R.id.menu_delete -> {
                                        // adapterPosition is read when the menu item is clicked,
                                        // so it matches the row's current place even after earlier
                                        // removals.
                                        showDeleteBookDialog(this@res.data, this@res.adapterPosition)
                                    }
                                }
                                true
                            }
                            show()
                        }
                        true
                    }
                }
                bind {
                    containerView.findViewById<TextView>(R.id.tv_name).text = this.data.name
                    // Both branches set the text and mark visibility, since a recycled view keeps
                    // whatever the previous item left.
                    if (data.cover.isNullOrEmpty()) {
                        containerView.findViewById<TextView>(R.id.tv_cover_text).apply {
                            visibility = View.VISIBLE
                            setTextColor(Color.WHITE)
                            text = data.name
                        }
                        containerView.findViewById<ImageFilterView>(R.id.iv_cover).apply {
                            // Without a cover, the tile gets a colour that ColorGenerator picks
                            // from the book name, with the name written over it.
                            setBackgroundColor(ColorGenerator.MATERIAL.getColor(data.name))
                        }
                        containerView.findViewById<ImageView>(R.id.iv_mark).apply {
                            visibility = View.VISIBLE
                        }
                    } else {
                        containerView.findViewById<TextView>(R.id.tv_cover_text).visibility = View.GONE
                        containerView.findViewById<ImageFilterView>(R.id.iv_cover).apply {
                            Glide.with(context).load(this@bind.data.cover).into(this)
                        }
                        containerView.findViewById<ImageView>(R.id.iv_mark).apply {
                            visibility = View.GONE
                        }
                    }
                }
            }.build())

            builder.register(ProviderDsl(String::class.java).apply {
                res(R.layout.item_bookshelf_more) {
                    this.itemView.setOnClickListener {
                        // Not a book, so open sends this string as an open_url event and closes
                        // the bookshelf instead of starting MainActivity.
                        open("小说", false)
                    }
                }
            }.build())
        }

        // Added before any page arrives, so itemCount - 1 always points at this tile.
        adapter.add("more")

        recycler_view.loadmore {
            loadMoreWrapper = this
            setShowNoMoreEnabled(true)
            setListener {
                // Only requests the next page; the books arrive through the books observer below.
                viewModel.loadBooks()
            }
        }
        // A view model kept through a recreation pages again for the new, empty list, which does
        // not take the last page the view model kept.
        viewModel.restart()
        // observe delivers the current value at once; the identity check skips that replay, so a
        // page that was already shown is not appended again.
        val kept = viewModel.books.value
        viewModel.books.observe(this, Observer {
            if (it === kept) return@Observer
            // A short page is taken as the last one: 20 books turn load-more off, 21 leave it on.
            if (it.size < 21) {
                loadMoreWrapper.setLoadMoreEnabled(false)
            }
            // Each page goes after the earlier ones, before the "more" tile, which stays last.
            adapter.addAll(adapter.itemCount - 1, it)
        })
    }

    // Leaves reading mode first, whichever way the URL is then opened.
    fun open(url: String, openBook: Boolean) {
        if (ReadModeHandler.INSTANCE.inReading) {
            ReadModeHandler.INSTANCE.exit()
        }
        if (openBook) {
            ReadModeHandler.INSTANCE.addAutoUrl(url)
            MainActivity.start(this, url)
        } else {
            // Cleared before the event is sent and the activity finishes.
            fromHome = false
            sendEvent("open_url", url)
            finish()
        }
    }

    // Removes by name in the view model and by position in the adapter; both refer to the same
    // tile when the dialog was opened.
    fun showDeleteBookDialog(book: BookItem, position: Int) {
        MaterialAlertDialogBuilder(this).apply {
            setMessage(getString(R.string.do_you_want_to_delete_format, book.name))
            setPositiveButton(android.R.string.yes) { _, _ ->
                viewModel.deleteBook(book.name)
                // Runs only after the user confirms.
                adapter.remove(position)
            }
            setNegativeButton(android.R.string.cancel, null)
        }.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.bookshelf_option, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The bookshelf's view type is the one added and removed below, so exactly one of the
        // add/remove items is visible.
        if (FunWaller.getInstance().contains(FunWallViewType.viewTypeBookshelf)) {
            menu?.findItem(R.id.menu_add_to_home)?.isVisible = false
            menu?.findItem(R.id.menu_remove_from_home)?.isVisible = true
        } else {
            menu?.findItem(R.id.menu_add_to_home)?.isVisible = true
            menu?.findItem(R.id.menu_remove_from_home)?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_delete_all -> {
                MaterialAlertDialogBuilder(this).apply {
                    setTitle(R.string.title_clear)
                    setPositiveButton(android.R.string.yes) { _, _ ->
                        viewModel.clean()
                        // The "more" tile stays.
                        adapter.refresh(listOf("more"))
                    }
                    setNegativeButton(android.R.string.cancel, null)
                }.show()
            }
            R.id.menu_add_to_home -> {
                FunWaller.getInstance().add(
                    FunWall(
                        FunWallViewType.viewTypeBookshelf,
                        null,
                        "",
                        null,
                        getString(R.string.more),
                        "fbrowser://bookshelf"
                    ),
                    true
                )
                Toast.makeText(this, R.string.added, Toast.LENGTH_SHORT).show()
            }
            R.id.menu_remove_from_home -> {
                // Removal is by view type alone, so any wall entry of the bookshelf type is
                // affected.
                FunWaller.getInstance().remove(FunWallViewType.viewTypeBookshelf)
                Toast.makeText(this, R.string.removed, Toast.LENGTH_SHORT).show()
            }
        }
        // The super result is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }
}
