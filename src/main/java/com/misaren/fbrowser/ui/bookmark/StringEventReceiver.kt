package com.misaren.fbrowser.ui.bookmark

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus._channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

class StringEventReceiver(
    val owner: LifecycleOwner,
    val tags: Array<out String>,
    val active: Boolean,
    val coroutineScope: ChannelScope,
    val block: suspend CoroutineScope.(Any) -> Unit
) {
    /**
     * Loops until the subscription channel closes; each call opens its own subscription, which
     * cancelling the caller closes.
     */
    suspend fun receive(scope: CoroutineScope) {
        _channel.openSubscription().consumeEach { bus ->
            if (bus.event !is String)
                return@consumeEach
            // With no tags, only blank-tagged events pass; otherwise the tag must be listed (&&
            // binds before ||).
            if (tags.isEmpty() && bus.tag.isBlank() || tags.contains(bus.tag)) {
                // Inactive receivers run the block inline, so the loop waits for it.
                if (active) {
                    // Deliver through LiveData so the block follows the owner's lifecycle
                    MutableLiveData<Any>().run {
                        // The observer is attached before the value is set, so delivery waits
                        // until the owner is started.
                        observe(owner, StringEventObserver(this@StringEventReceiver, bus))
                        value = bus.event
                    }
                } else
                    block.invoke(scope, bus.event)
            }
        }
    }
}
