package com.misaren.fbrowser.ui.bookmark

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus._channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

internal class ReceiveEventLoop1(
    private val owner: LifecycleOwner,
    private val tags: Array<out String>,
    private val active: Boolean,
    private val coroutineScope: ChannelScope,
    val block: suspend CoroutineScope.(event: Any?) -> Unit,
) {
    /**
     * Suspends until the subscription closes, and every call opens a fresh subscription, which
     * cancelling the caller closes.
     */
    suspend fun receive(scope: CoroutineScope) {
        val consume = _channel.openSubscription()
        consume.consumeEach { bus ->
            val event = bus.event
            if (event is Boolean) {
                // With no tags given, only blank-tagged events match; otherwise the tag must equal
                // one of the tags exactly.
                if ((tags.isEmpty() && bus.tag.isBlank()) || tags.contains(bus.tag)) {
                    if (active) {
                        // Delivered through LiveData so the block only runs while the owner is active.
                        val liveData = MutableLiveData<Any?>()
                        liveData.observe(owner, ReceiveEventObserver1(this, coroutineScope, bus))
                        liveData.value = event
                    } else {
                        // Runs inline, so the loop takes no further event until the block returns.
                        block(scope, event)
                    }
                }
            }
        }
    }
}
