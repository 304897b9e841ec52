/*
 * Fills one bookmark search row with the bound WebsiteSearchItem's name and url. It also shows an
 * add icon, but only while the fragment's view model is in add mode.
 */
package com.misaren.fbrowser.ui.bookmark

import android.widget.TextView
import androidx.core.view.isVisible
import com.github.nukc.recycleradapter.dsl.ViewHolderDsl
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.WebsiteSearchItem
import com.misaren.fbrowser.view.theme.ThemeImageView

class SearchItemBinder(private val builder: SearchItemBuilder) :
    (ViewHolderDsl<WebsiteSearchItem>) -> Unit {
    override fun invoke(holder: ViewHolderDsl<WebsiteSearchItem>) {
        with(holder) {
            containerView.findViewById<TextView>(R.id.tv_title).text = data.name
            containerView.findViewById<TextView>(R.id.tv_url).text = data.url
            // The icon follows isHomeQuick as it is at bind time. SearchItemClickListener flips
            // both that flag and the drawable, so a row that is bound again shows the same state.
            if (builder.fragment.viewModel.addModel) {
                if (data.isHomeQuick) {
                    containerView.findViewById<ThemeImageView>(R.id.iv_add)
                        .setImageResource(R.drawable.ic_web_added)
                } else {
                    containerView.findViewById<ThemeImageView>(R.id.iv_add)
                        .setImageResource(R.drawable.ic_web_add)
                }
                containerView.findViewById<ThemeImageView>(R.id.iv_add).isVisible = true
            } else {
                // The icon is hidden outside add mode so a recycled row does not keep a visible
                // icon from an earlier bind.
                containerView.findViewById<ThemeImageView>(R.id.iv_add).isVisible = false
            }
        }
    }
}
