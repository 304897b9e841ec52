package com.misaren.fbrowser.ui.bookmark

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus._channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

/**
 * Suspends while the subscription stays open; cancelling the caller closes it. Only String events
 * whose tag matches reach the block.
 */
suspend fun CoroutineScope.receiveEventLoop(
    owner: LifecycleOwner,
    tags: Array<out String>,
    active: Boolean,
    coroutineScope: ChannelScope,
    block: suspend CoroutineScope.(value: Any) -> Unit
) {
    _channel.openSubscription().consumeEach { bus ->
        val event = bus.event
        // Untagged events match an empty tag list; otherwise the tag must be listed
        if (event is String && (tags.isEmpty() && bus.tag.isBlank() || tags.contains(bus.tag))) {
            // When active, the event goes through a new LiveData, so the block runs only once the
            // owner is at least started. Setting its value needs the main thread.
            if (active) {
                MutableLiveData<Any>().apply {
                    observe(owner, Observer<Any> {
                        coroutineScope.launch {
                            block.invoke(this, it)
                        }
                    })
                }.run {
                    this.value = event
                }
            } else {
                // When inactive, the block runs at once, in this loop's scope.
                block.invoke(this, event)
            }
        }
    }
}
