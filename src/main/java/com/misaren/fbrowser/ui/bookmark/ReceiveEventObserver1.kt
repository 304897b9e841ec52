/*
 * Hands each LiveData value that ReceiveEventLoop1 sets to the loop's block, running it in a new
 * coroutine.
 */
package com.misaren.fbrowser.ui.bookmark

import androidx.lifecycle.Observer
import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus.EventBus
import kotlinx.coroutines.launch

internal class ReceiveEventObserver1(
    private val loop: ReceiveEventLoop1,
    private val liveDataScope: ChannelScope,
    private val eventBus: EventBus,
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        // onChanged returns at once, and block runs later in liveDataScope with this coroutine as
        // its receiver.
        liveDataScope.launch {
            loop.block(this, value)
        }
    }
}
