// Stand-in for com.github.nukc.recycleradapter.RecyclerAdapter (nukc RecyclerAdapter, a JitPack-only
// library): rows are drawn by providers registered per item class, each inflating its own layout.
package com.github.nukc.recycleradapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.recycleradapter.dsl.ViewHolderDsl

/**
 * What one row type needs: the item class it draws (with [forElements], the class of the
 * elements of the List items it draws), its layout, what runs once when a row view is created
 * and what runs on each bind (with the item and its position).
 */
class ItemProvider<T : Any>(
    private val type: Class<*>,
    private val forElements: Boolean,
    @LayoutRes val layoutId: Int,
    val onCreate: (ViewHolderDsl<T>.() -> Unit)?,
    val onBind: (ViewHolderDsl<T>.(T, Int) -> Unit)?
) {
    internal fun matches(item: Any, exact: Boolean): Boolean {
        val target = if (forElements) (item as? List<*>)?.firstOrNull() ?: return false else item
        return if (exact) type == target.javaClass else type.isInstance(target)
    }
}

/**
 * With [providers], each item is drawn by the first provider registered for its very class, else
 * by the first whose class it is an instance of; with [single], every item is drawn by that one.
 */
class RecyclerAdapter(
    private val providers: List<ItemProvider<*>>,
    private val single: ItemProvider<*>? = null
) : BaseAdapter<Any>(ArrayList()) {

    class Builder {
        internal val providers = ArrayList<ItemProvider<*>>()

        fun register(provider: ItemProvider<*>) {
            providers.add(provider)
        }
    }

    private fun providerIndex(item: Any): Int {
        providers.indexOfFirst { it.matches(item, true) }.let { if (it >= 0) return it }
        providers.indexOfFirst { it.matches(item, false) }.let { if (it >= 0) return it }
        throw IllegalStateException("No provider registered for ${item.javaClass.name}")
    }

    override fun getItemViewType(position: Int): Int = if (single != null) 0 else providerIndex(items[position])

    @Suppress("UNCHECKED_CAST")
    private fun provider(viewType: Int) = (single ?: providers[viewType]) as ItemProvider<Any>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val provider = provider(viewType)
        val view = LayoutInflater.from(parent.context).inflate(provider.layoutId, parent, false)
        return ViewHolderDsl<Any>(view).also { holder -> provider.onCreate?.invoke(holder) }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder as ViewHolderDsl<Any>).data = item
        provider(holder.itemViewType).onBind?.invoke(holder, item, position)
    }
}
