// Stand-in for com.github.nukc.LoadMoreWrapper.LoadMoreWrapper (nukc LoadMoreWrapper, a JitPack-only
// library): configures a LoadMoreAdapter around a list's adapter and puts it on the list.
package com.github.nukc.LoadMoreWrapper

import androidx.recyclerview.widget.RecyclerView

class LoadMoreWrapper private constructor(private val adapter: LoadMoreAdapter) {

    companion object {
        /** [adapter] is the list's current adapter, which must already be set. */
        @JvmStatic
        fun with(adapter: RecyclerView.Adapter<*>?) = LoadMoreWrapper(LoadMoreAdapter(adapter!!))
    }

    fun setShowNoMoreEnabled(enabled: Boolean) {
        adapter.setShowNoMore(enabled)
    }

    fun setLoadMoreEnabled(enabled: Boolean) {
        adapter.setLoadMoreEnabled(enabled)
    }

    fun setListener(listener: LoadMoreAdapter.OnLoadMoreListener) {
        adapter.listener = listener
    }

    fun setLoadFailed(failed: Boolean) {
        adapter.setLoadFailed(failed)
    }

    fun into(recyclerView: RecyclerView): LoadMoreAdapter {
        recyclerView.adapter = adapter
        return adapter
    }
}
