// Stand-in for com.github.nukc.recycleradapter.dsl (nukc RecyclerAdapter DSL, a JitPack-only
// library): RecyclerView.setup and the builder its block runs on.
package com.github.nukc.recycleradapter.dsl

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.recycleradapter.ItemProvider
import com.github.nukc.recycleradapter.RecyclerAdapter

/**
 * Rows are registered per item class (renderItem, onViewType or builder.register). With
 * isUseViewType = false every item is instead drawn with the layout given to [res] and the
 * builder's own [onCreate] and [onBind].
 */
class BuilderDsl {
    val builder = RecyclerAdapter.Builder()

    var isUseViewType = true

    @LayoutRes
    private var layoutId = 0

    var onCreate: (ViewHolderDsl<Any>.() -> Unit)? = null

    var onBind: (ViewHolderDsl<Any>.(Any, Int) -> Unit)? = null

    /** The row layout used when isUseViewType is false. */
    fun res(@LayoutRes layoutId: Int) {
        this.layoutId = layoutId
    }

    inline fun <reified T : Any> renderItem(block: ProviderDsl<T>.() -> Unit) {
        builder.register(ProviderDsl(T::class.java).apply(block).build())
    }

    inline fun <reified T : Any> onViewType(block: ProviderDsl<T>.() -> Unit) = renderItem<T>(block)

    internal fun build(): RecyclerAdapter = if (isUseViewType) {
        RecyclerAdapter(builder.providers)
    } else {
        RecyclerAdapter(emptyList(), ItemProvider(Any::class.java, false, layoutId, onCreate, onBind))
    }
}

/** The same as [BuilderDsl.renderItem], for the callers that import it by name. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
inline fun <reified T : Any> BuilderDsl.renderItem(block: ProviderDsl<T>.() -> Unit) = renderItem<T>(block)

fun RecyclerView.setup(layoutManager: RecyclerView.LayoutManager, block: BuilderDsl.() -> Unit): RecyclerAdapter {
    val adapter = BuilderDsl().apply(block).build()
    this.layoutManager = layoutManager
    this.adapter = adapter
    return adapter
}
