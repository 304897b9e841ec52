/*
 * Shows a full-screen dialog holding one floating card, anchored near a given point, that lists
 * sniffed audio URLs and lets the user play, pause, switch or download each one. setPosition and
 * audios must be set before the dialog is first shown, because onCreate builds the card from
 * itemX, itemY and audios only once. createMusicItem lays out the card and its title bar, then
 * createListView fills a RecyclerView whose rows drive MusicPlayer and mirror its current URL and
 * state. currentPosition links the rows, so that starting a new track restores the look of the
 * previously selected row.
 */
package com.misaren.fbrowser.web.sniffer.audio

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.application.provider.ActivityProvider
import com.github.nukc.recycleradapter.dsl.setup
import com.misaren.fbrowser.R
import com.misaren.fbrowser.download.DownloadHelper
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.utils.Utils

class MusicExpandDialog(context: Context) : Dialog(context, R.style.MusicExpandDialog) {
    /**
     * Anchor coordinates from setPosition: itemX only picks the left or right side, and itemY
     * becomes the card's vertical offset.
     */
    private var itemX = 0f
    private var itemY = 0f
    /**
     * Adapter position of the highlighted row, or -1 when no row has been selected or bound as the
     * playing track.
     */
    private var currentPosition = -1
    /**
     * Read once in createListView during onCreate, so assigning it after the dialog has been
     * created does not refresh the list; null leaves the list empty.
     */
    var audios: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_music_expand)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createMusicItem()
        // Taps outside the card reach this full-screen frame and close the dialog, while playback
        // keeps running.
        findViewById<FrameLayout>(R.id.layout_content).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Returns the dialog for chaining; it has to run before show(), since the values are only read
     * when onCreate builds the card.
     */
    fun setPosition(x: Float, y: Float): MusicExpandDialog {
        itemX = x
        itemY = y
        return this
    }

    private fun createMusicItem() {
        val margin = 12f.dp.toInt()
        val padding = 15f.dp.toInt()
        val p8 = 8f.dp.toInt()
        // Sizes the close button at 48dp so the icon keeps its 15dp padding; at density 3 that is
        // 144px with 45px of padding per side, leaving 54px for the icon.
        val closeSize = margin * 4
        // Chooses the side by screen half: with a width of 1080, an itemX of 300 is below 540, so
        // the card aligns to the start and uses the left background.
        val isLeft = itemX < Utils.getScreenWidth(context) / 2
        val view = LinearLayout(context)
        view.setPadding(p8, p8, p8, p8)
        // A clickable card consumes taps itself, so they never reach layout_content's dismiss
        // listener.
        view.isClickable = true
        view.isFocusable = true
        // Gravity only sets the horizontal side, so this y value places the card's top at itemY in
        // the frame's coordinates.
        view.y = itemY
        view.gravity = Gravity.CENTER_VERTICAL
        view.orientation = LinearLayout.VERTICAL
        val titleBar = LinearLayout(context)
        titleBar.gravity = Gravity.CENTER_VERTICAL
        titleBar.orientation = LinearLayout.HORIZONTAL
        val tip = TextView(context)
        val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        lp.setMargins(p8, p8, p8, p8)
        tip.layoutParams = lp
        tip.gravity = Gravity.CENTER_VERTICAL
        tip.text = "请选择要播放的音频"
        val ivClose = ImageView(context)
        ivClose.setPadding(padding, padding, padding, padding)
        ivClose.setImageResource(R.drawable.ic_close)
        ivClose.layoutParams = ViewGroup.LayoutParams(closeSize, closeSize)
        titleBar.addView(tip)
        titleBar.addView(ivClose)
        if (isLeft) view.setBackgroundResource(R.drawable.bg_music_expand_item_left)
        else view.setBackgroundResource(R.drawable.bg_music_expand_item_right)
        view.addView(titleBar)
        createListView(view)
        findViewById<FrameLayout>(R.id.layout_content).addView(
            view,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                if (isLeft) Gravity.START else Gravity.END
            )
        )
        // Unlike a tap outside, the close button also stops playback.
        ivClose.setOnClickListener {
            dismiss()
            MusicPlayer.stop(context)
        }
    }

    private fun createListView(parent: ViewGroup) {
        val recycler = RecyclerView(context)
        // Fixes the list width at 300dp, while the height wraps the rows.
        parent.addView(recycler, ViewGroup.LayoutParams(300f.dp.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
        val adapter = recycler.setup(LinearLayoutManager(context)) {
            renderItem<String> {
                res(R.layout.item_dialog_sniff_audio) {
                    itemView.findViewById<ImageView>(R.id.iv_play).setOnClickListener {
                        // Uses the current state to predict the icon for after the toggle: while
                        // audio is active, the play icon is shown because the toggle will pause
                        // it; otherwise the pause icon is shown.
                        if (data == MusicPlayer.currentPlayingUrl) {
                            val state = MusicPlayer.state
                            if (state != PlayState.ERROR && state != PlayState.NONE && state != PlayState.IDLE &&
                                state != PlayState.PREPARING && state != PlayState.PAUSED && state != PlayState.STOPPED
                            )
                                itemView.findViewById<ImageView>(R.id.iv_play)
                                    .setImageResource(R.drawable.ic_round_play_on)
                            else itemView.findViewById<ImageView>(R.id.iv_play)
                                .setImageResource(R.drawable.ic_round_pause)
                            MusicPlayer.switchPlayPause(it.context)
                        } else {
                            val tvUrl = itemView.findViewById<TextView>(R.id.tv_url)
                            // Starts a different track, passing the row's displayed file name
                            // together with its URL to MusicPlayer before calling play.
                            MusicPlayer.sniffAudio(it.context, tvUrl.text.toString(), data, false)
                            MusicPlayer.play(it.context)
                            itemView.findViewById<ImageView>(R.id.iv_play)
                                .setImageResource(R.drawable.ic_round_pause)
                            itemView.findViewById<TextView>(R.id.tv_url)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        this.itemView.context,
                                        R.color.colorPrimary
                                    )
                                )
                            // Reset the previously selected row, if it is still on screen
                            if (currentPosition > -1) recycler.findViewHolderForAdapterPosition(
                                currentPosition
                            )?.itemView?.let {
                                it.findViewById<ImageView>(R.id.iv_play)
                                    ?.setImageResource(R.drawable.ic_round_play_um)
                                it.findViewById<TextView>(R.id.tv_url)
                                    ?.setTextColor(
                                        ContextCompat.getColor(
                                            it.context,
                                            R.color.secondary_text_light
                                        )
                                    )
                            }
                        }
                        // Runs on both branches, so the tapped row becomes the one reset when a
                        // later tap starts a different track.
                        currentPosition = adapterPosition
                    }
                    itemView.findViewById<ImageView>(R.id.iv_download).setOnClickListener {
                        // Nothing is downloaded when no current activity is available.
                        val activity = ActivityProvider.getCurrentActivity()
                        if (activity != null) {
                            val tvUrl = itemView.findViewById<TextView>(R.id.tv_url)
                            DownloadHelper.download(activity as FragmentActivity, data, tvUrl.text.toString(), null, "audio/*")
                        }
                    }
                }
                bind {
                    val tvUrl = itemView.findViewById<TextView>(R.id.tv_url)
                    tvUrl.text = URLUtil.guessFileName(data, null, "audio/*")
                    if (data == MusicPlayer.currentPlayingUrl) {
                        itemView.findViewById<TextView>(R.id.tv_url).setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.colorPrimary
                            )
                        )
                        // During PLAYING or PREPARING the row shows the pause icon; in any other
                        // state it shows the play icon.
                        if (MusicPlayer.state != PlayState.PLAYING && MusicPlayer.state != PlayState.PREPARING)
                            itemView.findViewById<ImageView>(R.id.iv_play)
                                .setImageResource(R.drawable.ic_round_play_on)
                        else itemView.findViewById<ImageView>(R.id.iv_play)
                            .setImageResource(R.drawable.ic_round_pause)
                        // Records the bound playing row, so a tap on another row can find it and
                        // reset it.
                        currentPosition = adapterPosition
                    } else {
                        itemView.findViewById<TextView>(R.id.tv_url)
                            .setTextColor(Color.BLACK)
                        itemView.findViewById<ImageView>(R.id.iv_play)
                            .setImageResource(R.drawable.ic_round_play_um)
                    }
                }
            }
        }
        // Fills the adapter once with the URLs set before show, in their given order.
        audios?.let { adapter.refresh(it) }
    }
}
