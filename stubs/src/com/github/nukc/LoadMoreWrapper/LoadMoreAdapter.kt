// Stand-in for com.github.nukc.LoadMoreWrapper.LoadMoreAdapter (nukc LoadMoreWrapper, a JitPack-only
// library): wraps an adapter and adds a footer row that asks for the next page when it comes into
// view, shows "no more" once paging is off, and offers a retry after a failed page.
package com.github.nukc.LoadMoreWrapper

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.misaren.fbrowser.R

class LoadMoreAdapter(adapter: RecyclerView.Adapter<*>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun interface OnLoadMoreListener {
        fun onLoadMore(enabled: Enabled)
    }

    /** Handed to [OnLoadMoreListener.onLoadMore] with each request. */
    class Enabled

    @Suppress("UNCHECKED_CAST")
    val originalAdapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    internal var listener: OnLoadMoreListener? = null
    internal var loadMoreEnabled = true
        private set
    internal var showNoMore = false
        private set
    private var loadFailed = false
    private var loading = false
    private val enabled = Enabled()
    private var recyclerView: RecyclerView? = null

    private class FooterHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    init {
        // A change in the wrapped list ends the pending request and redraws the footer, which asks
        // again if it is still in view.
        originalAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                loading = false
                notifyDataSetChanged()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                notifyItemRangeChanged(positionStart, itemCount)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                notifyItemRangeChanged(positionStart, itemCount, payload)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                loading = false
                // Rows put in at the top of a list that shows its top are shown from the first, not scrolled
                // above the row (the footer, say) that was first.
                val atTop = positionStart == 0 && recyclerView?.canScrollVertically(-1) == false
                notifyItemRangeInserted(positionStart, itemCount)
                if (hasFooter()) notifyItemChanged(originalAdapter.itemCount)
                if (atTop) recyclerView?.scrollToPosition(0)
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                notifyItemRangeRemoved(positionStart, itemCount)
            }

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                notifyItemMoved(fromPosition, toPosition)
            }
        })
    }

    private fun hasFooter() = loadMoreEnabled || loadFailed || showNoMore

    private fun isFooter(position: Int) = hasFooter() && position == originalAdapter.itemCount

    /** Applies [change] and inserts, redraws or removes the footer to match. */
    private fun updateFooter(change: () -> Unit) {
        val had = hasFooter()
        change()
        val has = hasFooter()
        val position = originalAdapter.itemCount
        when {
            had && has -> notifyItemChanged(position)
            had -> notifyItemRemoved(position)
            has -> notifyItemInserted(position)
        }
    }

    fun setLoadMoreEnabled(enabled: Boolean) = updateFooter {
        if (enabled && !loadMoreEnabled) loading = false
        loadMoreEnabled = enabled
    }

    internal fun setShowNoMore(show: Boolean) = updateFooter { showNoMore = show }

    internal fun setLoadFailed(failed: Boolean) = updateFooter {
        loadFailed = failed
        loading = false
    }

    override fun getItemCount() = originalAdapter.itemCount + if (hasFooter()) 1 else 0

    override fun getItemViewType(position: Int) =
        if (isFooter(position)) FOOTER_TYPE else originalAdapter.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType != FOOTER_TYPE) return originalAdapter.onCreateViewHolder(parent, viewType)
        val textView = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        return FooterHolder(textView).also { holder ->
            textView.setOnClickListener {
                if (loadFailed) {
                    loadFailed = false
                    loading = true
                    bindFooter(holder)
                    listener?.onLoadMore(enabled)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FooterHolder) bindFooter(holder) else originalAdapter.onBindViewHolder(holder, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is FooterHolder) bindFooter(holder) else originalAdapter.onBindViewHolder(holder, position, payloads)
    }

    /** The footer is bound as it comes into view: that is when the next page is asked for. */
    private fun bindFooter(holder: FooterHolder) {
        holder.textView.setText(
            when {
                loadFailed -> R.string.libs_load_failed
                loadMoreEnabled -> R.string.libs_loading
                else -> R.string.libs_no_more
            }
        )
        if (loadMoreEnabled && !loadFailed && !loading) {
            loading = true
            // Posted, as the adapter may not change while the list is laying out its rows.
            holder.itemView.post {
                if (loadMoreEnabled) listener?.onLoadMore(enabled) else loading = false
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // In a grid the footer takes a whole row.
        (recyclerView.layoutManager as? GridLayoutManager)?.let { grid ->
            val lookup = grid.spanSizeLookup
            grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) =
                    if (isFooter(position)) grid.spanCount else lookup.getSpanSize(position)
            }
        }
    }

    private companion object {
        const val FOOTER_TYPE = -0x4c4d
    }
}
