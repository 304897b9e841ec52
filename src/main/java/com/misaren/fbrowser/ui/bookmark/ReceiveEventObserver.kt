package com.misaren.fbrowser.ui.bookmark

import androidx.lifecycle.Observer
import com.misaren.eventbus.EventBus
import kotlinx.coroutines.launch

/**
 * Each change launches its own coroutine, and onChanged returns without waiting for it to finish.
 */
internal class ReceiveEventObserver<T>(private val handler: ReceiveEventHandler, private val bus: EventBus) : Observer<T> {

    override fun onChanged(value: T) {
        // Runs the event block in a new coroutine with the launching scope as its receiver
        handler.coroutineScope.launch { handler.block(this, value) }
    }
}
