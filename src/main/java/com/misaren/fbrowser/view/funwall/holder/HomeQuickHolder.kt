/*
 * Shows the home quick-link grid inside a card and routes the grid's callbacks. A tapped entry
 * opens its url through Floo, the add action opens WebsiteActivity, and edit-mode switches are
 * posted as an event. When the grid reports changed entries, the holder saves them to the local
 * database, caches them with a trailing "more" marker in data, notifies dataChanged, and refreshes
 * the adapter. bind replays that cache, and resetColor paints a gradient chosen by the night-mode
 * setting.
 */
package com.misaren.fbrowser.view.funwall.holder

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.cardview.widget.CardView
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.ui.bookmark.WebsiteActivity
import com.misaren.fbrowser.view.funwall.model.FunHomeQuick
import com.misaren.fbrowser.view.quick.QuickRecyclerView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import kotlinx.coroutines.launch
import me.drakeet.floo.Floo

/**
 * dataChanged runs with this holder as receiver, so the caller can read the freshly cached data
 * from it.
 */
class HomeQuickHolder(itemView: View, private val dataChanged: HomeQuickHolder.() -> Unit) :
    BaseScopeViewHolder(itemView), BaseFunWallResetColor {

    val recyclerView = itemView.findViewById(R.id.recycler_view_quick) as QuickRecyclerView
    var data: FunHomeQuick? = null

    init {
        recyclerView.onItemClickListener = object : QuickRecyclerView.OnQuickClickListener {
            override fun onItemClick(data: HomeQuick) {
                Floo.navigation(itemView.context, data.url).start()
            }

            override fun onAddQuick() {
                WebsiteActivity.start(itemView.context)
            }

            override fun onModeChanged(isEdit: Boolean) {
                sendEvent("on_quick_mode_changed", isEdit)
            }

            // The grid's adapter is refreshed here directly, so the change shows without waiting
            // for the database write or a new bind.
            override fun onDataChanged(data: List<HomeQuick>) {
                refreshLocalHomeQuick(data)
                // quick entries followed by the trailing "more" item
                val list = arrayListOf<Any>().apply {
                    addAll(data)
                    add("more")
                }
                // data is assigned before dataChanged runs, so the callback sees the new list
                // rather than the old one.
                this@HomeQuickHolder.data = FunHomeQuick(list)
                dataChanged.invoke(this@HomeQuickHolder)
                (recyclerView.adapter as RecyclerAdapter).refresh(list)
            }

        }
        // Called during construction so the card has its background before the first bind.
        resetColor()
    }

    fun bind() {
        // While data is null, meaning no change has been reported yet, the adapter is left as it
        // is.
        data?.let { (recyclerView.adapter as RecyclerAdapter).refresh(it.data) }
    }

    private fun refreshLocalHomeQuick(homeQuick: List<HomeQuick>) {
        // The database write runs in the holder's coroutine scope and is not awaited.
        viewModelScope.launch {
            AppDatabase.getInstance().homeQuickDao().refresh(homeQuick)
        }
    }

    override fun resetColor() {
        // The two colors are the start and end of the top-left to bottom-right gradient.
        val color: IntArray = if (SharedPreferenceBrowserStorage.getInstance().nightMode) {
            intArrayOf(Color.parseColor("#6C747B"), Color.parseColor("#7B8087"))
        } else {
            intArrayOf(Color.parseColor("#C1D1DB"), Color.parseColor("#E0EAF3"))
        }
        val drawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, color)
        drawable.cornerRadius = itemView.context.resources.getDimension(R.dimen.fun_wall_corner_radius)
        (itemView as CardView).background = drawable
    }
}
