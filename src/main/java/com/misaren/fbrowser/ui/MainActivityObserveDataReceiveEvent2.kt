package com.misaren.fbrowser.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus._channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

internal class MainActivityObserveDataReceiveEvent2(
    private val owner: LifecycleOwner,
    private val tags: Array<out String>,
    private val active: Boolean,
    private val coroutineScope: ChannelScope,
    private val block: suspend CoroutineScope.(Any?) -> Unit,
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The subscription is cancelled when the loop ends, is cancelled or block throws.
        _channel.openSubscription().consumeEach { bus ->
            // Only String events pass. With no tags, only blank tags match: "" passes, while "a"
            // needs tags to contain "a".
            if (bus.event is String && (tags.isEmpty() && bus.tag.isBlank() || tags.contains(bus.tag))) {
                if (active) {
                    // Routed through LiveData so the block only runs while the owner is active
                    MutableLiveData<Any?>().apply {
                        observe(owner, Observer { v ->
                            coroutineScope.launch { block(v) }
                        })
                        // setValue must run on the main thread; delivery waits until the owner is
                        // active.
                        value = bus.event
                    }
                } else {
                    // Runs inline, so the next event waits until block returns.
                    scope.block(bus.event)
                }
            }
        }
    }
}
