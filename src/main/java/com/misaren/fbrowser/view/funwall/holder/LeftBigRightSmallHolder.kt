/*
 * Binds the first two entries of data.items to a large left panel and a smaller right panel, and
 * opens an entry's url through Floo when its panel is tapped. Only the left panel shows a
 * description. Each panel takes its title, image, background and text colors from its own entry
 * through the base class helpers, so the parent color hook has nothing to do.
 */
package com.misaren.fbrowser.view.funwall.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.misaren.fbrowser.R
import me.drakeet.floo.Floo

open class LeftBigRightSmallHolder(itemView: View) : BaseFunWallViewHolder(itemView) {

    val tvLeftTitle = itemView.findViewById<TextView>(R.id.tv_left_title)
    val tvRightTitle = itemView.findViewById<TextView>(R.id.tv_right_title)
    val tvLeftDesc = itemView.findViewById<TextView>(R.id.tv_left_desc)
    val ivLeftImage = itemView.findViewById<ImageView>(R.id.iv_left_image)
    val ivRightImage = itemView.findViewById<ImageView>(R.id.iv_right_image)
    val layoutLeft = itemView.findViewById<View>(R.id.layout_left)
    val layoutRight = itemView.findViewById<View>(R.id.layout_right)

    init {
        // The entry is looked up at tap time, so the tap follows the latest bind; getOrNull makes
        // a tap on a panel without an entry do nothing.
        layoutLeft.setOnClickListener {
            data.items?.getOrNull(0)?.let { Floo.navigation(itemView.context, it.url).start() }
        }
        layoutRight.setOnClickListener {
            data.items?.getOrNull(1)?.let { Floo.navigation(itemView.context, it.url).start() }
        }
    }

    /**
     * With one item only the left panel is filled, and with none neither is; an unfilled panel
     * keeps whatever a recycled view showed before.
     */
    override fun bind() {
        data.items?.apply {
            if (size > 0) {
                val item = get(0)
                tvLeftTitle.text = item.title
                tvLeftDesc.text = item.description
                // A null image skips the load, so the view keeps its previous picture.
                item.image?.let {
                    Glide.with(ivLeftImage.context)
                        .load(it)
                        .into(ivLeftImage)
                }
                // A null color list leaves the panel's previous background in place.
                item.background_colors?.let {
                    layoutLeft.background = getGradientDrawable(it)
                }
                tvLeftTitle.setTextColor(getTextColor(item.title_text_color))
                tvLeftDesc.setTextColor(getTextColor(item.body_text_color))
            }
            if (size > 1) {
                val item = get(1)
                tvRightTitle.text = item.title
                item.image?.let {
                    Glide.with(ivRightImage.context)
                        .load(it)
                        .into(ivRightImage)
                }
                item.background_colors?.let {
                    layoutRight.background = getGradientDrawable(it)
                }
                tvRightTitle.setTextColor(getTextColor(item.title_text_color))
            }
        }

    }

    /**
     * Left empty because the text colors are applied per entry in bind.
     */
    override fun setParentViewColor(titleTextColor: Int, bodyTextColor: Int) {

    }
}
