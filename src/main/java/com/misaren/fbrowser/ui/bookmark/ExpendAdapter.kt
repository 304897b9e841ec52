/*
 * Shows a list of website entries in a RecyclerView that can be collapsed to a fixed number of
 * rows. Tapping a row either toggles the site's home-quick entry or opens its url. getItemViewType
 * picks a row layout for each item, onCreateViewHolder inflates that layout into the shared
 * holder, and onBindViewHolder fills the holder and sets up the click. addModel fixes the click
 * behaviour for the whole adapter, while isExpend can change and is read each time the list asks
 * for its item count.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.nukc.recycleradapter.BaseAdapter
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.WebsiteItem
import com.misaren.fbrowser.ui.homequick.HomeQuickRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.drakeet.floo.Floo

/**
 * Only getItemCount reads isExpend, so a new value shows once the list asks for its count again.
 */
class ExpendAdapter(val fragment: Fragment, val dataList: MutableList<Any>,
                    val limitCount: Int = 8,
                    val addModel: Boolean,
                    var isExpend:Boolean = true
) : BaseAdapter<Any>(dataList) {
    override fun getItemCount(): Int {
        // With 5 items and a limit of 8, all 5 show; with 12 items, 12 show when expanded and 8
        // when collapsed.
        if(dataList.size <= limitCount){
            return dataList.size
        }
        return if (isExpend){
            dataList.size
        }else{
            limitCount
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is WebsiteViewHolder) {
            // Skips positions outside dataList, so a stale index never throws.
            if (position < 0 || position >= dataList.size) {
                return
            }
            val data = dataList.get(position)
            if (data is WebsiteItem) {
                Glide.with(holder.iv_icon.context)
                    .load(data.icon)
                    .error(R.drawable.ic_quick_default)
                    .into(holder.iv_icon)

                holder.tv_title.text = data.title
                holder.tv_desc.text = data.description
                // In add mode the icon shows whether the site is already a home-quick entry; in
                // any other mode the icon is hidden.
                if (addModel) {
                    if (data.isHomeQuick) {
                        holder.iv_add.setImageResource(R.drawable.ic_web_added)
                    } else {
                        holder.iv_add.setImageResource(R.drawable.ic_web_add)
                    }
                } else {
                    holder.iv_add.visibility = View.GONE
                }

                holder.itemView.setOnClickListener {
                    if (addModel) {
                        // Toggle the site's home-quick entry and update the add icon
                        fragment.lifecycleScope.launch {
                            // The database count, not data.isHomeQuick, decides the direction of
                            // the toggle, so a stale flag on the item cannot flip it the wrong
                            // way.
                            val exist = AppDatabase.getInstance().homeQuickDao().exist(data.url)
                            if (exist > 0) {
                                HomeQuickRepository.deleteHomeQuick(fragment.lifecycleScope,data.url)
                                data.isHomeQuick = false
                                withContext(Dispatchers.Main) {
                                    holder.iv_add.setImageResource(R.drawable.ic_web_add)
                                }
                            } else {
                                HomeQuickRepository.addToHomeQuick(fragment.lifecycleScope,data.title, data.url, data.icon)
                                data.isHomeQuick = true
                                withContext(Dispatchers.Main) {
                                    holder.iv_add.setImageResource(R.drawable.ic_web_added)
                                }
                            }
                        }

                    } else {
                        // Outside add mode, a tap opens the site's url through Floo.
                        Floo.navigation(fragment.requireContext(), data.url).start()
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is a layout resource id, so it is inflated directly; every layout used must
        // contain the four ids that WebsiteViewHolder looks up.
        val view = LayoutInflater.from(parent.context).inflate(viewType,parent,false)
        return WebsiteViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {

        // Positions out of range fall back to the default layout.
        if (position < 0 || position >= dataList.size) {
            return R.layout.item_website
        }

        val item = dataList[position]
        if (item is WebsiteItem) {
            // Only an explicit false picks item_website_h; true, null, or an entry that is not a
            // WebsiteItem uses item_website.
            if (item.recommend == false) {
                return R.layout.item_website_h
            }

        }
        return R.layout.item_website
    }
    /**
     * Looks up the row's views once per inflated row so that each bind can reuse them.
     */
    class WebsiteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_icon = itemView.findViewById<ImageView>(R.id.iv_icon)
        val iv_add = itemView.findViewById<ImageView>(R.id.iv_add)
        val tv_title = itemView.findViewById<TextView>(R.id.tv_title)
        val tv_desc = itemView.findViewById<TextView>(R.id.tv_desc)
    }
}
