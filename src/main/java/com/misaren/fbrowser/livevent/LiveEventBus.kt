/*
 * Keeps one shared BusMutableLiveData per event name in a lazily created singleton, making it on
 * the first get and dropping it on remove.
 */
package com.misaren.fbrowser.livevent

import androidx.lifecycle.MutableLiveData

class LiveEventBus {

    private val busMap: MutableMap<String, BusMutableLiveData<Any>> by lazy { mutableMapOf() }

    companion object {
        private val instance: LiveEventBus by lazy { LiveEventBus() }

        @JvmStatic
        @Synchronized
        fun <T> get(event: String): MutableLiveData<T> {
            // Because of @Synchronized, concurrent first lookups of one name share a single
            // instance.
            return (instance.busMap[event] ?: BusMutableLiveData<Any>(event).apply {
                instance.busMap[event] = this
            }).cast()
        }

        @JvmStatic
        @Synchronized
        fun remove(event: String) {
            instance.busMap.remove(event)
        }
    }
}
