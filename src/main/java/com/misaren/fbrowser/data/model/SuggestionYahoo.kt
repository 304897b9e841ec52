package com.misaren.fbrowser.data.model

/**
 * Search suggestions in the non-zh format: each result's key is a suggested word.
 */
data class SuggestionYahoo(val gossip: Gossip?) {
    data class Gossip(val results: List<Item>?)
    data class Item(val key: String)
}
