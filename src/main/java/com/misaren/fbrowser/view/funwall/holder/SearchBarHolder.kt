/*
 * Shows the search bar row and rotates hot words through it. init runs the caller's block, sets
 * the card background and, unless hot words are turned off in preferences, launches a coroutine
 * that fetches the words and then starts a timer. Every 6000 ms the timer slides the current word
 * up and brings the next one in from below. bind advances to the next word without animation. Both
 * paths share index, which wraps back to 0 at the end of the word list.
 */
package com.misaren.fbrowser.view.funwall.holder

import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.misaren.fbrowser.R
import com.misaren.fbrowser.extra.Hotspoter
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SearchBarHolder(
    itemView: View,
    block: SearchBarHolder.() -> Unit
) : BaseFunWallViewHolder(itemView) {
    val viewScan: View = itemView.findViewById(R.id.view_home_input_scan)

    val tvHotspot: TextView = itemView.findViewById(R.id.tv_hotspot)
    /**
     * Starts at -1 so the first increment in resetHotspotText lands on 0 and shows the first word.
     */
    var index: Int = -1; private set


    init {
        // Property initializers run before init, so the block can already use viewScan and
        // tvHotspot.
        block(this)
        // Below Lollipop, the card's corner radius is set to 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && itemView is CardView) itemView.radius = 0f
        if (!SharedPreferenceBrowserStorage.getInstance().notShowHotWords) {
            getHotspot()
        }
        (itemView as CardView).background = ContextCompat.getDrawable(
            itemView.context,
            R.drawable.bg_home_search_bar
        )
    }

    override fun bind() {
        if (!SharedPreferenceBrowserStorage.getInstance().notShowHotWords) {
            resetHotspotText()
        }
    }

    override fun resetColor() {
        (itemView as CardView).background = ContextCompat.getDrawable(
            itemView.context,
            R.drawable.bg_home_search_bar
        )
    }

    private fun resetHotspotText() {
        // Example: with 3 words and index 2, the increment gives 3, which wraps to 0. With no
        // words, index becomes 0 and getOrNull returns null, so the text stays unchanged.
        index++
        val words = Hotspoter.getInstance().hotWords
        if (index >= words.size) {
            index = 0
        }
        words.getOrNull(index)?.let {
            tvHotspot.text = it
        }
    }

    private fun getHotspot() {
        viewModelScope.launch {
            // The timer starts only after getHotWords returns.
            if (!isActive) return@launch
            Hotspoter.getInstance().getHotWords()
            repeatCountDownHotspot()
        }
    }

    private fun repeatCountDownHotspot() {
        // Each run posts the next one, even when the animation step returns early, so the cycle
        // keeps going every 6000 ms.
        itemView.postDelayed({
            resetHotspotTextByAnimate()
            repeatCountDownHotspot()
        }, 6000)
    }

    private fun resetHotspotTextByAnimate() {
        if (Hotspoter.getInstance().hotWords.isEmpty()) return
        if (isDetached) return
        // The old word slides up by the row height in 200 ms. The end action then swaps in the new
        // text, jumps it to one row height below and slides it back to 0, so the new word enters
        // from below. isDetached is checked again because the view can detach during the
        // animation.
        tvHotspot.animate().translationY(-itemView.height.toFloat()).setDuration(200).withEndAction {
            if (isDetached) return@withEndAction
            resetHotspotText()
            tvHotspot.translationY = itemView.height.toFloat()
            tvHotspot.animate().translationY(0f).setDuration(200).start()
        }.start()
    }

    /**
     * Left empty; this row ignores parent colors.
     */
    override fun setParentViewColor(titleTextColor: Int, bodyTextColor: Int) {
    }
}
