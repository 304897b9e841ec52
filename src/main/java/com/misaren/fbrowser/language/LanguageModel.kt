/*
 * Pairs a locale with a display name for presenting it.
 */
package com.misaren.fbrowser.language

import java.util.Locale

data class LanguageModel(val displayName: String, val locale: Locale)
