/*
 * Holds the key under which a language change event is sent.
 */
package com.misaren.fbrowser.language

object LanguageChangedEvent {
    const val KEY = "event_language_changed"
}
