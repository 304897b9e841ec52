/*
 * Registers a provider with a recycler adapter DSL builder so that TabCover items render in the
 * tab list dialog, using item_dialog_tab and TabCoverRenderer. Each bind reads the owning
 * MainActivity's tabsContainer to highlight the tab now shown. It fills the title and picks an
 * icon from the tab's incognito flag and its bitmap.
 */
package com.misaren.fbrowser.ui

import android.widget.ImageView
import com.github.nukc.recycleradapter.dsl.BuilderDsl
import com.github.nukc.recycleradapter.dsl.ProviderDsl
import com.misaren.fbrowser.R
import com.misaren.fbrowser.view.theme.ThemeTextView
import com.misaren.fbrowser.web.TabCover

class TabListBuilder(internal val activity: MainActivity) : (BuilderDsl) -> Unit {
    override fun invoke(builder: BuilderDsl) {
        ProviderDsl<TabCover>(TabCover::class.java).apply {

            res(
                R.layout.item_dialog_tab,
                TabCoverRenderer(this@TabListBuilder)
            )

            //用作BaseProvider中的onBindViewHolder方法
            bind {
                // Highlights only the row whose adapter position equals showIndex; for example, a
                // showIndex of 2 selects the third row.
                itemView.isSelected = activity.tabsContainer.showIndex==adapterPosition
                val title = data.title
                // A null or empty title falls back to the home string.
                containerView?.findViewById<ThemeTextView>(R.id.tv_web_title)!!.text = if (title.isNullOrEmpty()) activity.getString(R.string.home) else title

                val icon = data.icon
                // The incognito check comes first, so an incognito tab shows the incognito
                // drawable even when it has a bitmap icon.
                if (data.incognito){
                    containerView!!.findViewById<ImageView>(R.id.iv_tab_icon).setImageResource(R.drawable.ic_incognito)
                }else{
                    if (icon!=null){
                        containerView!!.findViewById<ImageView>(R.id.iv_tab_icon).setImageBitmap(icon)
                    }else{
                        containerView!!.findViewById<ImageView>(R.id.iv_tab_icon).setImageResource(R.drawable.ic_tab_icon)
                    }
                }
            }
        }.build().also { builder.builder.register(it) }
    }
}
