/*
 * Helpers for a RecyclerView whose adapter is either a RecyclerAdapter or a LoadMoreAdapter that
 * wraps one. loadmore wraps the adapter present at call time, so the adapter must be set first;
 * add and clear then reach through the wrapper to the original adapter.
 */
package com.misaren.fbrowser.extension

import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter
import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper
import com.github.nukc.recycleradapter.RecyclerAdapter

/**
 * The block configures the wrapper before into installs it on this view.
 */
fun RecyclerView.loadmore(block: LoadMoreWrapper.() -> Unit) {
    val wrapper = LoadMoreWrapper.with(adapter)
    wrapper.block()
    wrapper.into(this)
}

fun RecyclerView.add(items: List<Any>?, disableLoadMore: Boolean = false) {
    // A null or empty page is treated as the end of the data: load more is turned off and the
    // inner adapter is notified.
    if (items.isNullOrEmpty()) {
        if (adapter is LoadMoreAdapter) {
            (adapter as LoadMoreAdapter).setLoadMoreEnabled(false)
            (adapter as LoadMoreAdapter).originalAdapter.notifyDataSetChanged()
        }
    } else {
        (if (adapter is LoadMoreAdapter) {
            (adapter as LoadMoreAdapter).originalAdapter
        } else {
            // If the resolved adapter is not a RecyclerAdapter, the safe cast yields null and
            // nothing is added.
            adapter
        } as? RecyclerAdapter)?.let { recyclerAdapter ->
            if (disableLoadMore && adapter is LoadMoreAdapter) {
                (adapter as LoadMoreAdapter).setLoadMoreEnabled(false)
            }
            recyclerAdapter.addAll(items)
        }
    }
}

fun RecyclerView.clear() {
    when {
        // LoadMoreAdapter is checked first because it wraps the RecyclerAdapter; either adapter
        // type is emptied by refreshing with an empty list, and the load-more enabled flag is left
        // unchanged.
        adapter is LoadMoreAdapter -> {
            ((adapter as LoadMoreAdapter).originalAdapter as? RecyclerAdapter)?.refresh(emptyList())
        }
        adapter is RecyclerAdapter -> {
            (adapter as RecyclerAdapter).refresh(emptyList())
        }
    }
}
