package com.misaren.fbrowser.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus._channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

class BooleanEventCollector(
    val owner: LifecycleOwner,
    val tags: Array<out String>,
    val active: Boolean,
    val coroutineScope: ChannelScope,
    val block: suspend CoroutineScope.(Any) -> Unit
) {

    suspend fun CoroutineScope.collect() {
        _channel.openSubscription().consumeEach { bus -> // 订阅 Channel; closed when the loop ends, is cancelled or block throws
            // Only Boolean events pass; the tag rule matches AnyEventCollector.
            if (bus.event is Boolean && ((tags.isEmpty() && bus.tag.isBlank()) || tags.contains(bus.tag))) { // 如果收到的消息是 Boolean 类型
                if (active) { // 如果收集器处于活动状态
                    // Delivery waits until the owner is at least STARTED.
                    MutableLiveData<Any>().run {
                        observe(owner, BooleanEventObserver(this@BooleanEventCollector, bus)) // 观察 LiveData 的变化
                        value = bus.event // 更新 LiveData 的值
                    }
                } else { // 如果收集器不处于活动状态
                    // Suspends the loop until block returns.
                    block(this@collect, bus.event) // 运行回调
                }
            }
        }
    }
}
