/*
 * Shows a two-cell row: the first entry of data.items fills the left cell and the second fills the
 * right cell. bind copies each entry's title, image, background and text colors into that cell's
 * views, and the right cell also gets a description. The click listeners are set once in init and
 * read data.items when tapped, so they always use the last bound data.
 */
package com.misaren.fbrowser.view.funwall.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.misaren.fbrowser.R
import me.drakeet.floo.Floo

class RightBigLeftSmallHolder(itemView: View) : BaseFunWallViewHolder(itemView) {
    val tvLeftTitle: TextView = itemView.findViewById(R.id.tv_left_title)
    val tvRightTitle: TextView = itemView.findViewById(R.id.tv_right_title)
    val tvRightDesc: TextView = itemView.findViewById(R.id.tv_right_desc)
    val ivLeftImage: ImageView = itemView.findViewById(R.id.iv_left_image)
    val ivRightImage: ImageView = itemView.findViewById(R.id.iv_right_image)
    val layoutLeft: View = itemView.findViewById(R.id.layout_left)
    val layoutRight: View = itemView.findViewById(R.id.layout_right)

    init {
        // Tapping the left cell opens the first entry's url through Floo; a null list or an empty
        // list makes the tap do nothing.
        layoutLeft.setOnClickListener {
            data.items?.getOrNull(0)?.let {
                Floo.navigation(itemView.context, it.url).start()
            }
        }
        layoutRight.setOnClickListener {
            data.items?.getOrNull(1)?.let {
                Floo.navigation(itemView.context, it.url).start()
            }
        }
    }

    override fun bind() {
        data.items?.let { items ->
            if (items.size > 0) {
                val item = items[0]
                tvLeftTitle.text = item.title
                item.image?.let {
                    Glide.with(ivLeftImage.context).load(it).into(ivLeftImage)
                }
                // The background is only replaced when background_colors is non-null; otherwise
                // the layout keeps its previous background.
                item.background_colors?.let { layoutLeft.background = getGradientDrawable(it) }
                tvLeftTitle.setTextColor(getTextColor(item.title_text_color))
            }
            // The right cell needs at least two entries, so a one-entry list fills only the left
            // cell.
            if (items.size > 1) {
                val item = items[1]
                tvRightTitle.text = item.title
                tvRightDesc.text = item.description
                item.image?.let {
                    Glide.with(ivRightImage.context).load(it).into(ivRightImage)
                }
                item.background_colors?.let { layoutRight.background = getGradientDrawable(it) }
                tvRightTitle.setTextColor(getTextColor(item.title_text_color))
                tvRightDesc.setTextColor(getTextColor(item.body_text_color))
            }
        }
    }

    /**
     * Left empty; colors for this row come from each item in bind.
     */
    override fun setParentViewColor(titleTextColor: Int, bodyTextColor: Int) {
    }
}
