package com.misaren.fbrowser.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus._channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

class AnyEventCollector(
    val owner: LifecycleOwner,
    val tags: Array<out String>,
    val active: Boolean,
    val coroutineScope: ChannelScope,
    val block: suspend CoroutineScope.(Any) -> Unit
) {

    suspend fun CoroutineScope.collect() {
        _channel.openSubscription().consumeEach { bus -> // 订阅 Channel; closed when the loop ends, is cancelled or block throws
            // An empty tags array matches only events with a blank tag; otherwise the tag must
            // equal one listed. Any non-null event passes the type check.
            if (bus.event is Any && ((tags.isEmpty() && bus.tag.isBlank()) || tags.contains(bus.tag))) { // 如果收到的消息是 Any 类型
                if (active) { // 如果收集器处于活动状态
                    // A new LiveData per event holds delivery until the owner is at least STARTED,
                    // then the observer launches block.
                    MutableLiveData<Any>().run {
                        observe(owner, AnyEventObserver(this@AnyEventCollector, bus)) // 观察 LiveData 的变化
                        value = bus.event // 更新 LiveData 的值
                    }
                } else { // 如果收集器不处于活动状态
                    // Runs inline, so the loop takes no further event until block returns.
                    block(this@collect, bus.event) // 运行回调
                }
            }
        }
    }
}
