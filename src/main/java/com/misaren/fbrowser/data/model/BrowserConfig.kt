/*
 * Pairs HomeQuick entries with the searchpl list of SearchEngine.
 */
package com.misaren.fbrowser.data.model

data class BrowserConfig(val bookmarks: List<HomeQuick>, val searchpl: List<SearchEngine>)
