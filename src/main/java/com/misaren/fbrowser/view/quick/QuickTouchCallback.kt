/*
 * Drag-only touch callback for the quick grid: any of the listed directions starts a drag, and the
 * swipe directions are 0. Each move is applied to the underlying RecyclerAdapter and sets moved.
 * When the drag ends, clearView restores the item's scale. If anything moved, it asks the
 * QuickRecyclerView once to renumber and report its list.
 */
package com.misaren.fbrowser.view.quick

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter
import com.github.nukc.recycleradapter.RecyclerAdapter

class QuickTouchCallback :
    ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                ItemTouchHelper.START or ItemTouchHelper.END,
        0
    ) {

    /**
     * Set by each onMove and cleared in clearView, so a drag across three cells calls onMove three
     * times but onDataChanged once.
     */
    private var moved = false

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // If a LoadMoreAdapter wraps the RecyclerAdapter, it is unwrapped first, because move is a
        // RecyclerAdapter call.
        val fromPos = viewHolder.adapterPosition
        val toPos = target.adapterPosition
        (if (recyclerView.adapter is LoadMoreAdapter) {
            (recyclerView.adapter as LoadMoreAdapter).originalAdapter as RecyclerAdapter
        } else {
            recyclerView.adapter as RecyclerAdapter
        }).move(fromPos, toPos)
        moved = true
        // True tells ItemTouchHelper the move was applied.
        return true
    }

    override fun canDropOver(
        recyclerView: RecyclerView,
        current: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val currentPosition = current.adapterPosition
        val targetPosition = target.adapterPosition


        // The last item is never swapped with another one
        val lastPosition = (recyclerView.adapter?.itemCount ?: 0) - 1
        // e.g. 8 items give 7.
        if (currentPosition == lastPosition || targetPosition == lastPosition)
            return false
        return super.canDropOver(recyclerView, current, target)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // Enlarges only the item being dragged; clearView sets it back to 1.
            viewHolder.itemView.scaleX = 1.2f
            viewHolder.itemView.scaleY = 1.2f
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        viewHolder.itemView.scaleX = 1f
        viewHolder.itemView.scaleY = 1f
        // Only a QuickRecyclerView receives the renumber call, and the flag is reset before it.
        if (moved && recyclerView is QuickRecyclerView) {
            moved = false
            recyclerView.onDataChanged()
        }
        super.clearView(recyclerView, viewHolder)
    }

    /**
     * Swipe directions are 0 in the constructor, so no swipe reaches here.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

    }
}
