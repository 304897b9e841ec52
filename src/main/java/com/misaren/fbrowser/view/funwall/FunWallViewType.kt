/*
 * Integer codes returned by getItemViewType; negative values mark the two leading rows, and 0 is
 * unused, so it falls back to the empty layout.
 */
package com.misaren.fbrowser.view.funwall

object FunWallViewType {
    const val viewTypeHomeQuick = -2
    const val viewTypeSearchBar = -1
    const val viewTypeWeather = 1
    const val viewTypeShortVideos = 2
    const val viewTypeLeftBigRightSmall = 3
    const val viewTypeRightBigLeftSmall = 4
    const val viewTypeThree = 5
    const val viewTypeNews = 6
    const val viewTypeOneText = 7
    const val viewTypeBookshelf = 8
}
