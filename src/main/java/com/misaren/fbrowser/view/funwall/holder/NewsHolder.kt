/*
 * Shows a news card with a title, up to three headline rows and a "more" label. Tapping a headline
 * opens that item's url through Floo, and tapping elsewhere on the card opens more_url.
 * setParentViewColor colors the title and the remaining text separately.
 */
package com.misaren.fbrowser.view.funwall.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.misaren.fbrowser.R
import me.drakeet.floo.Floo

class NewsHolder(itemView: View) : BaseFunWallViewHolder(itemView) {

    val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
    val tvTitle1 = itemView.findViewById<TextView>(R.id.tv_title1)
    val tvTitle2 = itemView.findViewById<TextView>(R.id.tv_title2)
    val tvTitle3 = itemView.findViewById<TextView>(R.id.tv_title3)
    val tvMark1 = itemView.findViewById<TextView>(R.id.tv_mark1)
    val tvMark2 = itemView.findViewById<TextView>(R.id.tv_mark2)
    val tvMark3 = itemView.findViewById<TextView>(R.id.tv_mark3)
    val tvMore = itemView.findViewById<TextView>(R.id.tv_more)
    val ivMore = itemView.findViewById<ImageView>(R.id.iv_more)

    init {
        // Each row reads its item at tap time; a row whose item is missing does nothing.
        tvTitle1.setOnClickListener {
            data.items?.getOrNull(0)?.let { Floo.navigation(itemView.context, it.url).start() }
        }
        tvTitle2.setOnClickListener {
            data.items?.getOrNull(1)?.let { Floo.navigation(itemView.context, it.url).start() }
        }
        tvTitle3.setOnClickListener {
            data.items?.getOrNull(2)?.let { Floo.navigation(itemView.context, it.url).start() }
        }
        // Row taps are handled by their own listeners, so this runs only for taps on the rest of
        // the card.
        itemView.setOnClickListener {
            data.more_url?.let { Floo.navigation(itemView.context, it).start() }
        }
    }

    override fun bind() {
        super.bind()
        tvMore.text = data.more_text
        tvTitle.text = data.title
        // Rows beyond the number of items keep the text they showed before.
        data.items?.apply {
            getOrNull(0)?.let {
                tvTitle1.text = it.title
            }
            getOrNull(1)?.let {
                tvTitle2.text = it.title
            }
            getOrNull(2)?.let {
                tvTitle3.text = it.title
            }
        }


    }

    /**
     * ivMore is not tinted; only the text views take the colors.
     */
    override fun setParentViewColor(titleTextColor: Int, bodyTextColor: Int) {
        tvTitle.setTextColor(titleTextColor)
        tvMore.setTextColor(bodyTextColor)
        tvTitle1.setTextColor(bodyTextColor)
        tvTitle2.setTextColor(bodyTextColor)
        tvTitle3.setTextColor(bodyTextColor)
    }
}
