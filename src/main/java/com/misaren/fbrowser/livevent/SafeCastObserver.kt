package com.misaren.fbrowser.livevent

import androidx.lifecycle.Observer

class SafeCastObserver<T>(private val observer: Observer<in T>) : Observer<T> {
    /**
     * Only ClassCastException is swallowed; other exceptions from the wrapped observer still
     * propagate.
     */
    override fun onChanged(t: T) {
        // Values of an unexpected type are logged and skipped instead of crashing
        try {
            observer.onChanged(t)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
    }
}
