package com.misaren.fbrowser.view.funwall.holder

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.nukc.recycleradapter.dsl.setup
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.FunWallItem
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.ui.shortvideo.ShortVideosPlayActivity
import kotlinx.coroutines.launch
import me.drakeet.floo.Floo

/**
 * The short-videos card: a horizontal row of videos picked at random by the server (the card's
 * items are not kept between starts, see FunWaller.save). A tap plays the row from that video.
 */
class ShortVideosHolder(view: View) : BaseFunWallViewHolder(view) {
    private val tvTitle: TextView = view.findViewById(R.id.tv_title)
    private val tvMore: TextView = view.findViewById(R.id.tv_more)
    /** The card's body colour, which the video titles take as NewsHolder's rows do. */
    private var bodyTextColor = Color.WHITE

    private val adapter = view.findViewById<RecyclerView>(R.id.recycler_view).setup(
        LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
    ) {
        renderItem<FunWallItem> {
            res(R.layout.item_fun_wall_short_video) {
                itemView.setOnClickListener {
                    ShortVideosPlayActivity.start(itemView.context, this@ShortVideosHolder.data, adapterPosition)
                }
            }
            bind {
                itemView.findViewById<TextView>(R.id.tv_title).apply {
                    text = data.title
                    setTextColor(this@ShortVideosHolder.bodyTextColor)
                }
                Glide.with(itemView.context).load(data.image)
                    .into(itemView.findViewById<ImageView>(R.id.iv_image))
            }
        }
    }

    init {
        tvMore.setOnClickListener { data.more_url?.let { Floo.navigation(itemView.context, it).start() } }
    }

    override fun bind() {
        super.bind()
        tvTitle.text = data.title
        tvMore.text = data.more_text
        val items = data.items
        if (items.isNullOrEmpty()) fetchVideos() else adapter.refresh(items)
    }

    private fun fetchVideos() {
        val funWall = data
        viewModelScope.launch {
            fetch { Retrofiter.api.getFunWallShortVideosByRandom() }.getOrNull()?.items?.let {
                funWall.items = it
                // The holder may have been bound to another card meanwhile.
                if (funWall === data) bind()
            }
        }
    }

    override fun setParentViewColor(titleTextColor: Int, bodyTextColor: Int) {
        tvTitle.setTextColor(titleTextColor)
        tvMore.setTextColor(bodyTextColor)
        this.bodyTextColor = bodyTextColor
        adapter.notifyDataSetChanged()
    }
}
