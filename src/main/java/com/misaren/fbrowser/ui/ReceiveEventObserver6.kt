/*
 * LiveData observer that, on each change, launches block with the new value in the given
 * ChannelScope, so the work runs in a coroutine rather than inside the callback.
 */
package com.misaren.fbrowser.ui

import androidx.lifecycle.Observer

import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus.EventBus

import kotlinx.coroutines.CoroutineScope

class ReceiveEventObserver6<T>(
    private val coroutineScope: ChannelScope,
    private val block: suspend CoroutineScope.(it: T) -> Unit,
    private val bus: EventBus
) : Observer<T> {
    override fun onChanged(it: T) {
        coroutineScope.launch { block.invoke(this, it) }
    }
}
