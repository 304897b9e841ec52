/*
 * Shows the title in one text view, colored by the title color, and opens more_url through Floo
 * when tapped.
 */
package com.misaren.fbrowser.view.funwall.holder

import android.view.View
import android.widget.TextView
import com.misaren.fbrowser.R
import me.drakeet.floo.Floo

class OneTextHolder(itemView: View) : BaseFunWallViewHolder(itemView) {

    val tvText = itemView.findViewById<TextView>(R.id.tv_text)

    init {
        // more_url is read at tap time, so it follows the latest bind.
        itemView.setOnClickListener { Floo.navigation(itemView.context, data.more_url ?: "").start() }
    }

    override fun bind() {
        super.bind()
        tvText.text = data.title
    }

    override fun setParentViewColor(titleTextColor: Int, bodyTextColor: Int) {
        tvText.setTextColor(titleTextColor)
    }
}
