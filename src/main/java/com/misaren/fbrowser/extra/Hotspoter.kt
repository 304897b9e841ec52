/*
 * Holds a process-wide cache of hot search keywords fetched from the remote Baidu hotspot API and
 * reorders them for search suggestions. getHotWords fills the list once and afterwards returns the
 * cache. recordScrollPositionWhenClick stores the index of a clicked word, and
 * getSearchGuessHotWords moves that word to the front.
 */
package com.misaren.fbrowser.extra

import com.misaren.fbrowser.data.model.BaiduHotspot
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.utils.LogHelper

class Hotspoter {
    /**
     * A value of -1 means no word has been clicked.
     */
    private var scrollPosition: Int = -1
    private val hotWordList by lazy {
        mutableListOf<String>()
    }

    companion object {
        @Volatile
        private var INSTANCE: Hotspoter? = null

        fun getInstance() =
            INSTANCE
                ?: synchronized(Hotspoter::class.java) {
                    INSTANCE ?: Hotspoter().apply {
                        INSTANCE = this
                    }
                }
    }

    val hotWords: List<String>
        get() = hotWordList

    suspend fun getHotWords(): List<String> {
        // Words are added only when success is 1, so a failed fetch leaves the list empty and the
        // next call retries.
        if (hotWordList.isNotEmpty()) {
            return hotWordList
        }
        try {
            val result = Retrofiter.api.getBaiduHotspot()
            if (result.success == 1) {
                val list = result.result.topwords
                list.forEach {
                    hotWordList.add(it.keyword)
                }
            }
        } catch (e: Exception) {
            LogHelper.e("Hotspoter", e)
        }
        return hotWordList
    }

    fun recordScrollPositionWhenClick(position: Int) {
        scrollPosition = position
    }

    fun getSearchGuessHotWords(): List<String> {
        if (hotWordList.isEmpty()) {
            return hotWordList
        }
        val list = mutableListOf<String>()
        for ((index, s) in hotWordList.withIndex()) {
            if (index != scrollPosition) {
                list.add(s)
            }
            // Indices 0 to 9 are scanned, so with scrollPosition 3 the list gets nine words and
            // then word 3 is placed first, giving ten.
            if (index > 8) {
                //不需要那么多，显示10个即可
                break
            }
        }
        if (scrollPosition > -1) {
            //把点击的放在第1个
            list.add(0, hotWordList[scrollPosition])
        }
        return list
    }
}
