/*
 * Forwards each value that LiveData delivers to a StringEventReceiver's block.
 */
package com.misaren.fbrowser.ui.bookmark

import androidx.lifecycle.Observer
import com.misaren.eventbus.EventBus
import kotlinx.coroutines.launch

class StringEventObserver(val receiver: StringEventReceiver, private val bus: EventBus) :
    Observer<Any> {

    override fun onChanged(value: Any) {
        // The block is a suspend function, so it runs in a new coroutine in the receiver's scope.
        receiver.coroutineScope.launch {
            receiver.block(this, value)
        }
    }

}
