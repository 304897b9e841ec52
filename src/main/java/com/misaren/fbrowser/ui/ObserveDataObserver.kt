/*
 * Forwards each LiveData value to an ObserveDataCollector's block, which is launched as a new
 * coroutine on that collector's scope.
 */
package com.misaren.fbrowser.ui

import androidx.lifecycle.Observer
import com.misaren.eventbus.EventBus

class ObserveDataObserver<T : Any>(
    val collector: ObserveDataCollector,
    val bus: EventBus
): Observer<T> {
    override fun onChanged(value: T) {
        collector.coroutineScope.launch { // 启动一个协程
            collector.block(this, value) // 运行回调
        }
    }
}
