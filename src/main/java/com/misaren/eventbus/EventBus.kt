package com.misaren.eventbus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.launch

/**
 * One posted event: its payload and the tag receivers pick it by.
 */
class EventBus(val event: Any, val tag: String)

/**
 * Every event goes through this channel; each receiver holds its own subscription.
 */
val _channel = BroadcastChannel<EventBus>(Channel.BUFFERED)

private val senderScope = ChannelScope()

/**
 * Posts [event] under [tag] to every receiver subscribed at the time. It is handed on from the main
 * thread, so it may be called from any thread and events keep the order they were sent in.
 */
fun sendEvent(tag: String, event: Any = Unit) {
    senderScope.launch(Dispatchers.Main) {
        _channel.send(EventBus(event, tag))
    }
}

/**
 * Runs [block] for each event accepted by [accept] whose tag is one of [tags]; with no tags, for
 * events with a blank tag. The subscription is opened before this returns when called on the main
 * thread, and closed when the scope is cancelled.
 */
@PublishedApi
internal fun ChannelScope.receive(
    tags: Array<out String>,
    accept: (Any) -> Boolean,
    block: suspend CoroutineScope.(Any) -> Unit
): Job = launch {
    _channel.openSubscription().consume {
        for (bus in this) {
            if (accept(bus.event) && (tags.isEmpty() && bus.tag.isBlank() || tags.contains(bus.tag))) {
                block(bus.event)
            }
        }
    }
}

/**
 * Receives events of type [T] sent under one of [tags] until the owner is destroyed. When [active],
 * each event waits until the owner is at least started; otherwise [block] runs at once, in order.
 */
inline fun <reified T> LifecycleOwner.receiveEvent(
    vararg tags: String,
    active: Boolean = true,
    noinline block: suspend CoroutineScope.(T) -> Unit
): ChannelScope {
    val owner = this
    val scope = ChannelScope(owner)
    scope.receive(tags, { it is T }) { event ->
        if (active) {
            MutableLiveData<T>().apply {
                observe(owner, Observer { scope.launch { block(it) } })
            }.value = event as T
        } else {
            block(event as T)
        }
    }
    return scope
}

/**
 * Receives the tag-only events (sent without a payload) under one of [tags], once the owner is
 * started, until it is destroyed.
 */
fun LifecycleOwner.receiveEvent0(vararg tags: String, block: suspend CoroutineScope.() -> Unit): ChannelScope =
    receiveEvent<Unit>(*tags) { block() }

/**
 * Receives the tag-only events under one of [tags], bound to no lifecycle: the caller cancels the
 * returned scope.
 */
fun receiveEventForever(vararg tags: String, block: suspend CoroutineScope.(Unit) -> Unit): ChannelScope =
    ChannelScope().apply { receive(tags, { it is Unit }) { block(Unit) } }
