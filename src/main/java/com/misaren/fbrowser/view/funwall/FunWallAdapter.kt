/*
 * Shows a mixed list of FunWall and FunHomeQuick entries in a RecyclerView, with a layout and
 * holder chosen per entry. getItemViewType maps each entry to a FunWallViewType code,
 * onCreateViewHolder turns that code into a layout through getResId and a holder through
 * getHolder, and onBindViewHolder casts the entry and hands it to the holder. Attach and detach
 * events are passed on to BaseFunWallViewHolder instances. The edit methods change items in place
 * and then send the matching notify call, and refresh needs the list to already hold its two
 * leading entries.
 */
package com.misaren.fbrowser.view.funwall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.extra.Hotspoter
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.view.funwall.holder.BaseFunWallViewHolder
import com.misaren.fbrowser.view.funwall.holder.BookshelfHolder
import com.misaren.fbrowser.view.funwall.holder.HomeQuickHolder
import com.misaren.fbrowser.view.funwall.holder.LeftBigRightSmallHolder
import com.misaren.fbrowser.view.funwall.holder.NewsHolder
import com.misaren.fbrowser.view.funwall.holder.OneTextHolder
import com.misaren.fbrowser.view.funwall.holder.RightBigLeftSmallHolder
import com.misaren.fbrowser.view.funwall.holder.SearchBarHolder
import com.misaren.fbrowser.view.funwall.holder.ShortVideosHolder
import com.misaren.fbrowser.view.funwall.holder.ThreeHolder
import com.misaren.fbrowser.view.funwall.holder.WeatherHolder
import com.misaren.fbrowser.view.funwall.model.FunHomeQuick

/**
 * The list is changed in place by refresh, change, add, remove and the home-quick holder's block,
 * so any outside reference to it sees those edits.
 */
class FunWallAdapter(val items: MutableList<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read at click time inside the search-bar holder's listeners, so setting it after holders
     * exist still takes effect; while null, scan and search clicks do nothing.
     */
    var onFunWallClickListener: OnFunWallClickListener? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val layoutId = getResId(viewType)
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return getHolder(viewType, view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders matching neither branch, such as the bare fallback holder, get no data.
        when(holder) {
            is BaseFunWallViewHolder -> {
                // The cast assumes the entry at this position is a FunWall; any other class throws
                // ClassCastException.
                holder.data = items[position] as FunWall
                holder.bind()
            }

            is HomeQuickHolder -> {
                holder.data = items[position] as FunHomeQuick
                holder.bind()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Entries of any other class return 0, which matches no constant; for example, a String
        // entry gets 0, then item_fun_wall_empty from getResId and a bare holder from getHolder.
        return when (item) {
            is FunWall -> {
                item.view_type
            }
            is FunHomeQuick -> {
                FunWallViewType.viewTypeHomeQuick
            }
            else -> 0
        }
    }

    private fun getHolder(viewType:Int, view:View):RecyclerView.ViewHolder {
        when (viewType) {
            FunWallViewType.viewTypeHomeQuick -> {
                // The block runs with the holder as receiver and writes its current data back into
                // items at its adapter position, with no notify call, so later binds read the
                // updated object.
                return HomeQuickHolder(view) {
                    val data = this.data
                    // Null data leaves the list unchanged.
                    if (data != null) {
                        items[adapterPosition] = data
                    }
                }
            }
            FunWallViewType.viewTypeSearchBar -> {
                return SearchBarHolder(view) {
                    viewScan.setOnClickListener {
                        onFunWallClickListener?.clickScan()
                    }
                    itemView.setOnClickListener {
                        // The scroll position is recorded before clickSearch is sent, so the
                        // listener already sees the recorded index.
                        Hotspoter.getInstance().recordScrollPositionWhenClick(index)
                        onFunWallClickListener?.clickSearch()
                    }
                }
            }
            FunWallViewType.viewTypeWeather -> {
                return WeatherHolder(view)
            }
            FunWallViewType.viewTypeShortVideos -> {
                return ShortVideosHolder(view)
            }
            FunWallViewType.viewTypeLeftBigRightSmall -> {
                return LeftBigRightSmallHolder(view)
            }
            FunWallViewType.viewTypeRightBigLeftSmall -> {
                return RightBigLeftSmallHolder(view)
            }
            FunWallViewType.viewTypeThree -> {
                return ThreeHolder(view)
            }
            FunWallViewType.viewTypeNews -> {
                return NewsHolder(view)
            }
            FunWallViewType.viewTypeOneText -> {
                return OneTextHolder(view)
            }
            FunWallViewType.viewTypeBookshelf -> {
                return BookshelfHolder(view)
            }
            else -> {
                // Codes without a case, including 0, get a view-only holder that onBindViewHolder
                // skips.
                return object : RecyclerView.ViewHolder(view) {}
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Only logs; this adapter never calls FunWallViewHolderLifecycle.destroy.
        LogHelper.e("adapter-onViewRecycled", holder.adapterPosition)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        LogHelper.e("adapter-onDetached--")
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        LogHelper.e("adapter-onViewAttached", holder.adapterPosition)
        // Only BaseFunWallViewHolder instances receive attach and detach events; other holders
        // ignore them.
        if (holder is BaseFunWallViewHolder) {
            holder.onViewAttached()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        LogHelper.e("adapter-onViewDetached", holder.adapterPosition)
        if (holder is BaseFunWallViewHolder) {
            holder.onViewDetached()
        }
    }

    /**
     * 刷新
     */
    fun refresh(items:List<Any>) {
        // Slots 0 and 1 are kept as the search bar and home-quick entries, so fewer than two items
        // throws IndexOutOfBoundsException. Example: [S, H, A, B] refreshed with [C] becomes [S,
        // H, C].
        val searchBar = this.items[0]
        val homeQuick = this.items[1]
        this.items.clear()
        this.items.add(searchBar)
        this.items.add(homeQuick)
        this.items.addAll(items)
        // The whole tail may change, so a full refresh is sent rather than per-item notifications.
        notifyDataSetChanged()
    }

    fun change(position: Int, item:Any) {
        // Positions count the two leading entries; an invalid index throws before notify, so the
        // list and the RecyclerView stay in step.
        this.items[position] = item
        notifyItemChanged(position)
    }

    fun add(position: Int, item: Any) {
        this.items.add(position, item)
        notifyItemInserted(position)
    }

    fun remove(position: Int) {
        this.items.removeAt(position)
        notifyItemRemoved(position)
    }

    private fun getResId(viewType: Int): Int {
        return when (viewType) {
            FunWallViewType.viewTypeHomeQuick -> R.layout.item_fun_wall_home_quick
            FunWallViewType.viewTypeSearchBar -> R.layout.item_fun_wall_search
            FunWallViewType.viewTypeWeather -> R.layout.item_fun_wall_weather
            FunWallViewType.viewTypeShortVideos -> R.layout.item_fun_wall_rv
            FunWallViewType.viewTypeLeftBigRightSmall,
            FunWallViewType.viewTypeBookshelf -> R.layout.item_fun_wall_left_big_right_small
            FunWallViewType.viewTypeRightBigLeftSmall -> R.layout.item_fun_wall_right_big_left_small
            FunWallViewType.viewTypeThree -> R.layout.item_fun_wall_three
            FunWallViewType.viewTypeNews -> R.layout.item_fun_wall_news
            FunWallViewType.viewTypeOneText -> R.layout.item_fun_wall_one_text
            else -> R.layout.item_fun_wall_empty
        }
    }
}
