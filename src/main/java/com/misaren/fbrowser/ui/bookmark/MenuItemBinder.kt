/*
 * Binds a MenuOption's icon and label into one menu row. The single stateless instance is the bind
 * step for every row that MenuMoreBuilder registers.
 */
package com.misaren.fbrowser.ui.bookmark

import android.widget.ImageView
import android.widget.TextView
import com.github.nukc.recycleradapter.dsl.ViewHolderDsl
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.MenuOption

internal object MenuItemBinder : (ViewHolderDsl<MenuOption>) -> Unit {

    /**
     * The option's icon and label come from its resource ids.
     */
    override fun invoke(holder: ViewHolderDsl<MenuOption>) {
        holder.containerView.findViewById<ImageView>(R.id.iv_icon).setImageResource(holder.data.iconRes)
        holder.containerView.findViewById<TextView>(R.id.tv_name).setText(holder.data.stringRes)
    }
}
