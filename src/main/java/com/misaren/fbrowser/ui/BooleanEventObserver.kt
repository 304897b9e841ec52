/*
 * Forwards each LiveData value to a BooleanEventCollector's block, which runs in a new coroutine.
 */
package com.misaren.fbrowser.ui

import androidx.lifecycle.Observer
import com.misaren.eventbus.EventBus

class BooleanEventObserver<T : Any>(
    val collector: BooleanEventCollector,
    val bus: EventBus
): Observer<T> {
    /**
     * LiveData calls this on the main thread.
     */
    override fun onChanged(value: T) {
        collector.coroutineScope.launch { // 启动一个协程
            collector.block(this, value) // 运行回调
        }
    }
}
