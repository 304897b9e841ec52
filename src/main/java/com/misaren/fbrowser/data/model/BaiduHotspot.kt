package com.misaren.fbrowser.data.model

/**
 * Hot words from the hot-word service: success is 1 when result holds the list.
 */
data class BaiduHotspot(val success: Int, val result: Result) {
    data class Result(val topwords: List<TopWord>)
    data class TopWord(val keyword: String)
}
