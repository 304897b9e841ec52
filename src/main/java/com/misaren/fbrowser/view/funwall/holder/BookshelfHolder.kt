/*
 * Shows a two-entry bookshelf card: a fixed left entry for the bookshelf and a right entry built
 * from the first book the database returns, or a fallback entry when none is returned. The right
 * entry is rebuilt in viewModelScope at construction and on each "add_bookshelf" or
 * "delete_bookshelf" event, then bound if the holder has data. The event receivers stay in
 * eventReceivers until destroy runs when the hosting screen reaches ON_DESTROY.
 */
package com.misaren.fbrowser.view.funwall.holder

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus.receiveEventForever
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.FunWallItem
import com.misaren.fbrowser.web.readmode.ReadModeHandler
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BookshelfHolder(view: View) : LeftBigRightSmallHolder(view) {

    /**
     * Handles from receiveEventForever, kept so destroy can cancel them.
     */
    private val eventReceivers = mutableListOf<ChannelScope>()

    /**
     * Index 0 is the fixed bookshelf entry; index 1, the right entry, exists only once
     * notifyRefresh has added it.
     */
    val items = mutableListOf(
        FunWallItem(
            id = 0,
            title = "我的书架",
            description = "收藏小说更新抢先看",
            image = "http://files.example/image/fun_wall_book.png",
            background_colors = arrayOf("#4E4590", "#736AC5"),
            url = "fbrowser://bookshelf",
        )
    )

    init {
        if (eventReceivers.isEmpty()) {
            eventReceivers.add(receiveEventForever("add_bookshelf") { notifyRefresh() })
            eventReceivers.add(receiveEventForever("delete_bookshelf") { notifyRefresh() })
        }
        // The adapter never calls destroy, so the receivers and the scope end with the card's
        // screen.
        (itemView.context as LifecycleOwner).lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) destroy()
        })
        if (items.size < 2) {
            notifyRefresh()
        }
        layoutRight.setOnClickListener {
            // 点击打开右侧条目的链接
            data.items?.getOrNull(1)?.let {
                ReadModeHandler.INSTANCE.addAutoUrl(it.url, true)
                sendEvent("open_url", it.url)
            }
        }
    }

    private fun notifyRefresh() {
        viewModelScope.launch {
            // Drops the previous right-side entry before a new one is added, keeping the list at
            // two entries.
            if (items.size >= 2) {
                items.removeAt(items.size - 1)
            }
            val books = AppDatabase.getInstance().bookDao()
                .selectBooks(0, 1)
            // With no books, the right entry uses the "more" string and the fixed "小说" url;
            // otherwise it takes the first book's id, title and url.
            val item = if (books.isEmpty()) {
                FunWallItem(
                    id = 0,
                    title = itemView.context.getString(R.string.more),
                    description = null,
                    image = "http://files.example/image/fun_wall_book2.png",
                    background_colors = arrayOf("#085AB0", "#029CF6"),
                    url = "小说",
                )
            } else {
                FunWallItem(
                    id = books[0].id,
                    title = books[0].title,
                    description = null,
                    image = "http://files.example/image/fun_wall_book2.png",
                    background_colors = arrayOf("#085AB0", "#029CF6"),
                    url = books[0].url,
                )
            }

            items.add(item)
            // Before the adapter has bound the card, its bind shows these items.
            if (hasData) bind()
        }
    }

    override fun bind() {
        // Assigning before super.bind() makes the base class render this holder's list.
        data.items = items
        super.bind()
    }

    override fun destroy() {
        // Removing each receiver after cancelling it empties the list, so a repeated destroy
        // cancels nothing twice.
        eventReceivers.iterator().apply {
            while (hasNext()) {
                next().cancel()
                remove()
            }
        }
        super.destroy()
    }
}
