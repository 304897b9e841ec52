/*
 * Handles a tap on a search row. In add mode it starts a coroutine in the fragment's lifecycle
 * scope that looks up the row's url in the home quick table. It then removes or adds the entry and
 * updates both the item's isHomeQuick flag and its icon. Outside add mode it sends a new_tab event
 * carrying the url.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.github.nukc.recycleradapter.dsl.ViewHolderDsl
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.WebsiteSearchItem
import com.misaren.fbrowser.ui.homequick.HomeQuickRepository
import com.misaren.fbrowser.view.theme.ThemeImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchItemClickListener(
    private val listeners: SearchItemListeners,
    private val holder: ViewHolderDsl<WebsiteSearchItem>
) : View.OnClickListener {
    override fun onClick(v: View) {
        // In add mode a click toggles the site as a home quick entry, otherwise it opens in a new tab
        if (listeners.builder.fragment.viewModel.addModel) {
            listeners.builder.fragment.lifecycleScope.launch {
                val homeQuickDao = AppDatabase.getInstance().homeQuickDao()
                // exist returns a count, and any value above zero counts as present. A url stored
                // twice therefore still takes the delete branch.
                val exist = homeQuickDao.exist(holder.data.url)
                if (exist > 0) {
                    HomeQuickRepository.deleteHomeQuick(
                        listeners.builder.fragment.lifecycleScope,
                        holder.data.url
                    )
                    // The data object is changed along with the icon so that SearchItemBinder does
                    // not restore the old drawable when the row is rebound.
                    holder.data.isHomeQuick = false
                    // withContext(Dispatchers.Main) keeps the ImageView change on the main thread,
                    // whatever dispatcher the coroutine is running on at this point.
                    withContext(Dispatchers.Main) {
                        holder.containerView.findViewById<ThemeImageView>(R.id.iv_add)
                            .setImageResource(R.drawable.ic_web_add)
                    }
                } else {
                    HomeQuickRepository.addToHomeQuick(
                        listeners.builder.fragment.lifecycleScope,
                        holder.data.name,
                        holder.data.url,
                        holder.data.icon
                    )
                    holder.data.isHomeQuick = true
                    withContext(Dispatchers.Main) {
                        holder.containerView.findViewById<ThemeImageView>(R.id.iv_add)
                            .setImageResource(R.drawable.ic_web_added)
                    }
                }
            }
        } else {
            sendEvent("new_tab", holder.data.url)
        }
    }
}
