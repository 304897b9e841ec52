/*
 * Binds the click handlers of one tab-list row. Tapping the row switches the activity's tabs
 * container to that adapter position. The close button closes the tab by its data index instead.
 */
package com.misaren.fbrowser.ui

import android.view.View
import com.github.nukc.recycleradapter.dsl.ViewHolderDsl
import com.misaren.fbrowser.R
import com.misaren.fbrowser.view.theme.ThemeImageView
import com.misaren.fbrowser.web.TabCover

internal class TabCoverRenderer(
    private val owner: TabListBuilder
) : (ViewHolderDsl<TabCover>) -> Unit {
    override fun invoke(holder: ViewHolderDsl<TabCover>) {
        holder.itemView.setOnClickListener {
            owner.activity.run {
                tabsContainer.run {
                    // showIndex is captured before switch() so the row that was shown can still be
                    // refreshed afterwards.
                    val showIndex = showIndex
                    val adapterPosition = holder.adapterPosition
                    switch(adapterPosition)
                    // When the tapped row is already the shown one, no extra row is notified.
                    if (showIndex != adapterPosition) {
                        adapterTabs.notifyItemChanged(showIndex)
                    }
                }
            }
        }
        holder.containerView.findViewById<ThemeImageView>(R.id.iv_close_tab).setOnClickListener {
            owner.activity.run {
                tabsContainer.close(holder.data.index)
            }
        }
    }
}
