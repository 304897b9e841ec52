/*
 * A vertical list whose adapter always starts with two fixed header rows: a search-bar FunWall at
 * index 0 and a FunHomeQuick row at index 1, with wall entries after them. When the view is built
 * with a FragmentActivity context, it subscribes to bus events that add or delete entries in the
 * row-1 quick data. It also subscribes to FunWaller events that insert or remove wall entries,
 * shifting their positions past the header rows. On detach and on theme change, it walks the
 * adapter positions and tells bound holders to destroy themselves or recolor. The quick helpers
 * act only while row 1 still holds a FunHomeQuick.
 */
package com.misaren.fbrowser.view.funwall

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.misaren.eventbus.receiveEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.view.funwall.holder.BaseFunWallResetColor
import com.misaren.fbrowser.view.funwall.holder.HomeQuickHolder
import com.misaren.fbrowser.view.funwall.model.FunHomeQuick
import com.misaren.fbrowser.view.quick.QuickRecyclerView
import com.misaren.fbrowser.view.theme.ThemeRecyclerView

class FunWallRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ThemeRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Number of fixed header rows (the search bar's FunWall at 0 and the FunHomeQuick row at 1) in
     * front of the wall entries.
     */
    private var topCount: Int

    var funWallAdapter: FunWallAdapter

    /**
     * The initial null goes straight to the backing field; every later assignment is also pushed
     * to the adapter, which must already exist.
     */
    var onFunWallClickListener: OnFunWallClickListener? = null
        set(value) {
            field = value
            funWallAdapter.onFunWallClickListener = value
        }

    init {
        layoutManager = LinearLayoutManager(context)
        val items = arrayListOf<Any>()
        items.add(FunWall(FunWallViewType.viewTypeSearchBar, null, null, null, null, null))
        items.add(FunHomeQuick(arrayListOf()))
        // topCount is 2 here, so a FunWaller event with position 0 lands at adapter index 2, just
        // after the quick row.
        topCount = items.size
        funWallAdapter = FunWallAdapter(items)
        adapter = funWallAdapter

        val horizontalMargin = 16f.dp.toInt()
        val verticalMargin = 20f.dp.toInt()
        addItemDecoration(object : ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: State
            ) {
                // Position 0 gets only the 16dp side margins, the last row gets 20dp above and
                // below, and every other row gets 20dp above only; with 4 items, index 3 is padded
                // on both top and bottom.
                val params = view.layoutParams as LayoutParams
                val position = params.viewLayoutPosition
                if (position == 0) {
                    outRect.set(horizontalMargin, 0, horizontalMargin, 0)
                } else {
                    if (position == funWallAdapter.itemCount - 1) {
                        outRect.set(
                            horizontalMargin,
                            verticalMargin,
                            horizontalMargin,
                            verticalMargin
                        )
                    } else {
                        outRect.set(horizontalMargin, verticalMargin, horizontalMargin, 0)
                    }
                }
            }
        })
        observer(context)
    }

    private fun observer(context: Context) {
        // With any other context no subscriptions are made, so the list never reacts to these
        // events.
        if (context is FragmentActivity) {
            val owner: LifecycleOwner = context
            // The quick data is mutated in place and the adapter is told row 1 changed.
            owner.receiveEvent<HomeQuick>("add_to_home_quick", active = false) {
                addHomeQuick(it)
            }
            owner.receiveEvent<String>("delete_home_quick", active = false) {
                // A delete that arrives while the list scrolls or lays out is dropped, not retried
                // later.
                if (scrollState == SCROLL_STATE_IDLE && !isComputingLayout) {
                    removeHomeQuick(it)
                }
            }
            FunWaller.getInstance().observer(
                owner,
                FunWaller.EVENT_ADD_FUN_WALL
            ) { it: EventFunWall ->
                funWallAdapter.add(it.position + topCount, it.fw)
            }

            FunWaller.getInstance().observer(
                owner,
                FunWaller.EVENT_DEL_FUN_WALL
            ) { it: EventFunWall ->
                funWallAdapter.remove(it.position + topCount)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // findViewHolderForAdapterPosition returns null for rows without a current holder, so only
        // those holders get destroy.
        for (index in funWallAdapter.items.indices) {
            val viewHolder = findViewHolderForAdapterPosition(index)
            if (viewHolder is FunWallViewHolderLifecycle) {
                LogHelper.e(
                    "FunWallRecyclerView",
                    "${viewHolder.adapterPosition} destroy"
                )
                viewHolder.destroy()
            }
        }
        LogHelper.e(
            "FunWallRecyclerView",
            "onDetachedFromWindow"
        )
    }

    fun refreshHomeQuick(data: List<Any>) {
        // Fewer than two items means the quick row is absent, so there is nothing to replace.
        if (funWallAdapter.itemCount < 2) return
        // The quick list's edit status is reset before its data is swapped, if row 1 is currently
        // bound.
        findViewHolderForAdapterPosition(1)?.itemView?.findViewById<QuickRecyclerView>(R.id.recycler_view_quick)
            ?.resetEditStatus()
        funWallAdapter.change(1, FunHomeQuick(data.toMutableList()))
    }

    private fun addHomeQuick(quick: HomeQuick) {
        if (funWallAdapter.itemCount < 2) return
        val funHomeQuick = funWallAdapter.items[1]
        if (funHomeQuick is FunHomeQuick) {
            val data = funHomeQuick.data
            // Insert in front of the last entry, or at the start when the list is empty
            data.add(if (data.size == 0) 0 else data.size - 1, quick)
            funWallAdapter.change(1, funHomeQuick)
        }
    }

    private fun removeHomeQuick(url: String) {
        if (funWallAdapter.itemCount < 2) return
        val funHomeQuick = funWallAdapter.items[1]
        if (funHomeQuick is FunHomeQuick) {
            val data = funHomeQuick.data
            // Only the last entry with a matching url is removed; earlier duplicates remain.
            val pos = data.indexOfLast { it is HomeQuick && it.url == url }
            if (pos > -1) {
                data.removeAt(pos)
                funWallAdapter.change(1, funHomeQuick)
            }
        }
    }

    fun exitEditHomeQuickMode() {
        // If row 1 has no bound holder, there is no edit mode to leave.
        val holder = findViewHolderForAdapterPosition(1) ?: return
        if (holder is HomeQuickHolder) {
            holder.recyclerView.exitEditMode()
        }
    }

    override fun changeColor(theme: Resources.Theme) {
        super.changeColor(theme)
        // As on detach, only rows with a current holder are recolored; holders bound later must
        // pick up the theme themselves.
        for (index in funWallAdapter.items.indices) {
            val viewHolder = findViewHolderForAdapterPosition(index)
            if (viewHolder is BaseFunWallResetColor) {
                LogHelper.e(
                    "FunWallRecyclerView",
                    "${viewHolder.adapterPosition} changeColor"
                )
                viewHolder.resetColor()
            }
        }
    }
}
