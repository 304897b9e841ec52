/*
 * Hands its value to only the first reader, while peekContent ignores that limit.
 */
package com.misaren.fbrowser.livevent

class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            // The flag is set before returning, so repeat calls get null.
            hasBeenHandled = true
            content
        }
    }

    fun peekContent() = content
}
