/*
 * Reads every element of the shared event channel and acts only on Unit events whose tag matches.
 * For each match it runs block, either inline in this coroutine or later through a LiveData tied
 * to owner's lifecycle.
 */
package com.misaren.fbrowser.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus._channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

suspend fun CoroutineScope.receiveEventLoop6(
    owner: LifecycleOwner,
    tags: Array<out String>,
    isLifecycle: Boolean,
    channelScope: ChannelScope,
    block: suspend CoroutineScope.(it: Unit) -> Unit
) {
    // The subscription is cancelled when the loop ends, is cancelled or block throws.
    _channel.openSubscription().consumeEach { channel ->

        if (channel.event is Unit) {

            // With no tags, only blank-tagged events match; otherwise the tag must be listed. For
            // example, tags ["a"] accepts tag a but rejects a blank tag.
            if (tags.isEmpty() && channel.tag.isBlank() ||
                tags.contains(channel.tag)
            ) {
                if (isLifecycle) {
                    // Each event gets a new LiveData, so block runs only once owner is active. The
                    // value is set on it, which must happen on the main thread.
                    MutableLiveData<Unit>().apply {
                        observe(owner, ReceiveEventObserver6(channelScope, block, channel))
                    }.value = channel.event as Unit
                } else {
                    // Inline call: the next event is not taken until block returns.
                    block.invoke(this, channel.event as Unit)
                }
            }
        }
    }
}
