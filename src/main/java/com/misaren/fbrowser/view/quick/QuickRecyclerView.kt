/*
 * Shows HomeQuick entries as a five-column grid, with String entries drawn as an add tile, and
 * supports an edit mode for deleting and drag-reordering. A long press turns edit mode on and
 * rebinds every item so the delete icons appear. Reordering runs through the attached
 * QuickTouchCallback. Both a delete and the end of a drag call onDataChanged, which renumbers ids
 * and passes the new list to onItemClickListener.
 */
package com.misaren.fbrowser.view.quick

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.setup
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.view.theme.ThemeImageFilterView
import com.misaren.fbrowser.view.theme.ThemeImageView
import com.misaren.fbrowser.view.theme.ThemeRecyclerView
import com.misaren.fbrowser.view.theme.ThemeTextView

class QuickRecyclerView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ThemeRecyclerView(context, attrs, defStyleAttr) {

    // Read at click and bind time: while true, item taps are ignored and each rebind shows the
    // delete icon.
    private var editMode = false

    // Assigned from setup in init; the item listeners read it only when a click fires, after it is
    // set.
    private lateinit var adapter: RecyclerAdapter

    // Corner radius in pixels, passed to RoundedCorners for every icon.
    private val radius: Int =
        context.resources.getDimensionPixelSize(R.dimen.icon_corner_radius)

    init {
        setHasFixedSize(true)
        addItemDecoration(QuickSpacesItemDecoration())
        ItemTouchHelper(QuickTouchCallback()).attachToRecyclerView(this)
        // Two view types: HomeQuick entries and String entries, the latter drawn with the add
        // layout.
        adapter = setup(GridLayoutManager(context, 5)) {
            renderItem<HomeQuick> {
                res(R.layout.item_home_quick) {
                    itemView.setOnClickListener {
                        if (!editMode)
                            onItemClickListener?.onItemClick(data)
                    }
                    // Only a long press outside edit mode turns it on, and notifyDataSetChanged
                    // rebinds every item so bind shows each delete icon. Returning false does not
                    // mark the long click as handled.
                    itemView.setOnLongClickListener {
                        if (!editMode) {
                            setEditMode(true)
                            adapter.notifyDataSetChanged()
                        }
                        false
                    }
                    containerView.findViewById<ImageView>(R.id.iv_delete_quick).setOnClickListener {
                        // Removes the tapped item, then renumbers the ids and reports the new
                        // list. A second tap on an item already being removed has no position.
                        if (adapterPosition == NO_POSITION) return@setOnClickListener
                        adapter.remove(adapterPosition)
                        onDataChanged()
                    }
                }
                bind {
                    containerView.findViewById<ThemeTextView>(R.id.tv_quick_name).text = data.name
                    val iconView = containerView.findViewById<ThemeImageView>(R.id.iv_quick_icon)
                    Glide.with(iconView.context)
                        .load(data.icon_url)
                        .placeholder(R.drawable.ic_quick_default)
                        .error(R.drawable.ic_quick_default)
                        .transform(RoundedCorners(radius))
                        .into(iconView)
                    // Visibility follows editMode only when an item is bound, so a mode change
                    // shows only after a rebind.
                    containerView.findViewById<ImageView>(R.id.iv_delete_quick).isVisible =
                        editMode
                }
            }
            // The add tile's click has no editMode check, so it also works while editing.
            renderItem<String> {
                res(R.layout.item_home_quick_add) {
                    containerView.findViewById<ThemeImageFilterView>(R.id.iv_quick_icon_add)
                        .setOnClickListener {
                            onItemClickListener?.onAddQuick()
                        }
                }
            }
        }
    }

    // Each call is reported to the listener, even when the value does not change.
    private fun setEditMode(value: Boolean) {
        editMode = value
        onItemClickListener?.onModeChanged(editMode)
    }

    fun exitEditMode() {
        setEditMode(false)
        adapter.notifyDataSetChanged()
    }

    // Unlike exitEditMode this does not rebind, so delete icons already shown stay until the items
    // are bound again.
    fun resetEditStatus() {
        setEditMode(false)
    }

    // Index counts every item, String ones included, so items [A, B, add] give A id 1 and B id 2
    // and report [A, B]. The HomeQuick objects are changed in place.
    fun onDataChanged() {
        val data = ArrayList<HomeQuick>()
        // Ids follow the current item order, starting at 1
        adapter.items.forEachIndexed { index, item ->
            if (item is HomeQuick) {
                item.id = index + 1
                data.add(item)
            }
        }
        onItemClickListener?.onDataChanged(data)
    }

    interface OnQuickClickListener {
        fun onItemClick(data: HomeQuick)

        fun onAddQuick()

        fun onModeChanged(isEdit: Boolean)

        fun onDataChanged(data: List<HomeQuick>)
    }


    // While this is null, every callback above is skipped.
    var onItemClickListener: OnQuickClickListener? = null


}
