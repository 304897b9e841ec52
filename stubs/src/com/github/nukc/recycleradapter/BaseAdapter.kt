// Stand-in for com.github.nukc.recycleradapter.BaseAdapter (nukc RecyclerAdapter, a JitPack-only
// library): a RecyclerView adapter over a mutable list, with the list edits its callers make.
package com.github.nukc.recycleradapter

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T>(val items: MutableList<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    /** Replaces every item; the list given may be this adapter's own list. */
    fun refresh(list: List<T>) {
        val copy = ArrayList(list)
        items.clear()
        items.addAll(copy)
        notifyDataSetChanged()
    }

    fun add(item: T) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun add(position: Int, item: T) {
        items.add(position, item)
        notifyItemInserted(position)
    }

    fun addAll(list: List<T>) {
        addAll(items.size, list)
    }

    fun addAll(position: Int, list: List<T>) {
        items.addAll(position, list)
        notifyItemRangeInserted(position, list.size)
    }

    fun change(position: Int, item: T) {
        items[position] = item
        notifyItemChanged(position)
    }

    fun remove(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /** Takes the item out at [from] and puts it back at [to], as a drag does. */
    fun move(from: Int, to: Int) {
        items.add(to, items.removeAt(from))
        notifyItemMoved(from, to)
    }
}
