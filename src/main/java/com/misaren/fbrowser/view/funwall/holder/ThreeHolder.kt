/*
 * Shows a three-cell row. Each of the first three entries of data.items fills one cell with its
 * title, image, background and title color. Tapping a cell opens the url of the entry at the same
 * position through Floo. The listeners are set once in init and read data.items when tapped, so
 * they follow the latest bound data. Entries past the third are ignored, and a missing entry
 * leaves its cell as it was.
 */
package com.misaren.fbrowser.view.funwall.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.misaren.fbrowser.R
import me.drakeet.floo.Floo

class ThreeHolder(itemView: View) : BaseFunWallViewHolder(itemView) {
    val tvTitle1: TextView = itemView.findViewById(R.id.tv_title1)
    val tvTitle2: TextView = itemView.findViewById(R.id.tv_title2)
    val tvTitle3: TextView = itemView.findViewById(R.id.tv_title3)
    val ivImage1: ImageView = itemView.findViewById(R.id.iv_image1)
    val ivImage2: ImageView = itemView.findViewById(R.id.iv_image2)
    val ivImage3: ImageView = itemView.findViewById(R.id.iv_image3)
    val layout1: View = itemView.findViewById(R.id.layout1)
    val layout2: View = itemView.findViewById(R.id.layout2)
    val layout3: View = itemView.findViewById(R.id.layout3)

    init {
        // Cells map to list positions 0, 1 and 2. A tap on a cell whose entry does not exist does
        // nothing.
        layout1.setOnClickListener {
            data.items?.getOrNull(0)?.let {
                Floo.navigation(itemView.context, it.url).start()
            }
        }
        layout2.setOnClickListener {
            data.items?.getOrNull(1)?.let {
                Floo.navigation(itemView.context, it.url).start()
            }
        }
        layout3.setOnClickListener {
            data.items?.getOrNull(2)?.let {
                Floo.navigation(itemView.context, it.url).start()
            }
        }
    }

    override fun bind() {
        data.items?.let { items ->
            items.getOrNull(0)?.let {
                tvTitle1.text = it.title
                // This inner it is the image and shadows the item. A null image skips the Glide
                // load, so the ImageView keeps any previously loaded picture.
                it.image?.let {
                    Glide.with(ivImage1.context).load(it).into(ivImage1)
                }
                // The background changes only when background_colors is non-null.
                it.background_colors?.let { layout1.background = getGradientDrawable(it) }
                // The title color is set even when title_text_color is null; getTextColor receives
                // that value as it is.
                tvTitle1.setTextColor(getTextColor(it.title_text_color))
            }
            items.getOrNull(1)?.let {
                tvTitle2.text = it.title
                it.image?.let {
                    Glide.with(ivImage2.context).load(it).into(ivImage2)
                }
                it.background_colors?.let { layout2.background = getGradientDrawable(it) }
                tvTitle2.setTextColor(getTextColor(it.title_text_color))
            }
            items.getOrNull(2)?.let {
                tvTitle3.text = it.title
                it.image?.let {
                    Glide.with(ivImage3.context).load(it).into(ivImage3)
                }
                it.background_colors?.let { layout3.background = getGradientDrawable(it) }
                tvTitle3.setTextColor(getTextColor(it.title_text_color))
            }
        }
    }

    /**
     * Left empty; colors come only from each item in bind.
     */
    override fun setParentViewColor(titleTextColor: Int, bodyTextColor: Int) {
    }
}
