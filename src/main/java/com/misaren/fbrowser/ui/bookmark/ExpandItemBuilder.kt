/*
 * Registers a list provider that shows each WebsiteGroup as a titled section with a nested grid of
 * its urls and an arrow toggle that expands or collapses that grid. The block given with the
 * layout attaches the toggle's click listener and the grid spacing, while bind fills each item
 * with its data. The expanded state is stored in the group's selected flag and copied into the
 * nested ExpendAdapter both on click and on every bind, so the arrow, the flag and the grid stay
 * in step.
 */
package com.misaren.fbrowser.ui.bookmark

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.recycleradapter.dsl.BuilderDsl
import com.github.nukc.recycleradapter.dsl.ProviderDsl
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.WebsiteGroup
import kotlinx.android.synthetic.main.item_website_expand.*

internal class ExpandItemBuilder(private val fragment: WebsiteFragment, private val hMargin: Int, private val vMargin: Int) : (BuilderDsl) -> Unit {

    override fun invoke(builder: BuilderDsl) {
        builder.builder.register(ProviderDsl(WebsiteGroup::class.java).apply {
            res(R.layout.item_website_expand) {
                // Flips selected and sets the arrow to match: 0 degrees when collapsed, 180 when
                // expanded. For example, a collapsed group becomes expanded with the arrow at 180.
                view_expand_or_close.setOnClickListener {
                    val setExpand = if (data.selected) {
                        iv_expand_or_close.rotation = 0f
                        false
                    } else {
                        iv_expand_or_close.rotation = 180f
                        true
                    }
                    data.selected = setExpand
                    // Bind hides the toggle whenever it sets the adapter to null, so a click here
                    // finds the ExpendAdapter that bind installed. Redrawing it makes the new
                    // expand state take effect.
                    with(trv_item.adapter as ExpendAdapter) {
                        isExpend = setExpand
                        notifyDataSetChanged()
                    }
                }
                // Every child gets hMargin on the left and right and vMargin on the top and
                // bottom. The last-position branch gives the same offsets as the other branch.
                trv_item.addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                        val layoutParams = view.layoutParams as RecyclerView.LayoutParams
                        when {
                            layoutParams.viewLayoutPosition == fragment.adapter.itemCount - 1 -> {
                                outRect.set(hMargin, vMargin, hMargin, vMargin)
                            }
                            else -> outRect.set(hMargin, vMargin, hMargin, vMargin)
                        }
                    }
                })
            }
            bind {
                tv_title.text = data.name
                // A group with null or empty urls shows only its title: the toggle is hidden and
                // the nested adapter is removed.
                if (data.urls.isNullOrEmpty()) {
                    view_expand_or_close.visibility = View.GONE
                    iv_expand_or_close.visibility = View.GONE
                    trv_item.adapter = null
                } else {
                    if (data.selected) {
                        iv_expand_or_close.rotation = 180f
                    } else {
                        iv_expand_or_close.rotation = 0f
                    }
                    // Group id 0 uses a 3-column grid with a limit of 6, and other groups use 2
                    // columns with a limit of 4. The toggle appears only when the urls exceed the
                    // limit: 7 urls in group 0 show it, and 6 hide it.
                    if (data.id == 0) {
                        if (data.urls!!.size > 6) {
                            view_expand_or_close.visibility = View.VISIBLE
                            iv_expand_or_close.visibility = View.VISIBLE
                        } else {
                            view_expand_or_close.visibility = View.GONE
                            iv_expand_or_close.visibility = View.GONE
                        }
                        trv_item.layoutManager = GridLayoutManager(fragment.requireActivity(), 3)
                        // Each bind builds a fresh ExpendAdapter from the current urls and
                        // selected flag. Passing false to swapAdapter keeps the old child views
                        // for reuse instead of removing and recycling them.
                        trv_item.swapAdapter(ExpendAdapter(fragment,
                                data.urls!!.toMutableList<Any>(),
                                6,
                                fragment.viewModel.addModel,
                                data.selected), false)
                    } else {
                        if (data.urls!!.size > 4) {
                            view_expand_or_close.visibility = View.VISIBLE
                            iv_expand_or_close.visibility = View.VISIBLE
                        } else {
                            view_expand_or_close.visibility = View.GONE
                            iv_expand_or_close.visibility = View.GONE
                        }
                        trv_item.layoutManager = GridLayoutManager(fragment.requireActivity(), 2)
                        trv_item.swapAdapter(ExpendAdapter(fragment,
                                data.urls!!.toMutableList<Any>(),
                                4,
                                fragment.viewModel.addModel,
                                data.selected), false)
                    }
                }
            }
        }.build())
    }

}
