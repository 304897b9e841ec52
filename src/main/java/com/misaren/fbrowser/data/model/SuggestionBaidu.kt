package com.misaren.fbrowser.data.model

/**
 * Search suggestions in the zh format: s holds the suggested words.
 */
data class SuggestionBaidu(val s: List<String>?)
