// Stand-in for com.github.nukc.recycleradapter.dsl.ViewHolderDsl (nukc RecyclerAdapter DSL, a
// JitPack-only library): the row holder, carrying the item it shows. As a LayoutContainer it lets
// the rows' code use the synthetic view properties of their layouts.
package com.github.nukc.recycleradapter.dsl

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

class ViewHolderDsl<T : Any>(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
    /** The item bound to this row; set before each bind. */
    lateinit var data: T
}
