// Stand-in for com.github.nukc.recycleradapter.dsl.ProviderDsl (nukc RecyclerAdapter DSL, a
// JitPack-only library): describes one row type and builds its provider.
package com.github.nukc.recycleradapter.dsl

import androidx.annotation.LayoutRes
import com.github.nukc.recycleradapter.ItemProvider

class ProviderDsl<T : Any>(private val declared: Class<T>) {
    private var type: Class<*> = declared
    @LayoutRes
    private var layoutId = 0
    private var bindBlock: (ViewHolderDsl<T>.() -> Unit)? = null

    /** Runs once for each row view created, before any bind. */
    var onCreate: (ViewHolderDsl<T>.() -> Unit)? = null

    /** Runs on each bind with the item and its position, after [bind]'s block. */
    var onBind: (ViewHolderDsl<T>.(T, Int) -> Unit)? = null

    /** The row layout, and (when given) what to set up once for each row view created from it. */
    fun res(@LayoutRes layoutId: Int, setup: (ViewHolderDsl<T>.() -> Unit)? = null) {
        this.layoutId = layoutId
        if (setup != null) onCreate = setup
    }

    fun bind(block: ViewHolderDsl<T>.() -> Unit) {
        bindBlock = block
    }

    /** The class matched against the items; for a List item, the class of its elements. */
    fun setType(type: Class<*>) {
        this.type = type
    }

    fun build(): ItemProvider<T> {
        val bindBlock = bindBlock
        val onBind = onBind
        // A provider of List items whose element class was given draws the Lists of that class.
        val forElements = List::class.java.isAssignableFrom(declared) && !List::class.java.isAssignableFrom(type)
        return ItemProvider(type, forElements, layoutId, onCreate) { item, position ->
            bindBlock?.invoke(this)
            onBind?.invoke(this, item, position)
        }
    }
}
