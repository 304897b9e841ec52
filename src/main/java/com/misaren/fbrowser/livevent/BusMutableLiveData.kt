package com.misaren.fbrowser.livevent

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * The LiveData LiveEventBus keeps under [key]. Its values are cast to each observer's type, so an
 * observer that gets a value of another type skips it instead of crashing.
 */
class BusMutableLiveData<T>(val key: String) : MutableLiveData<T>() {
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, SafeCastObserver(observer))
    }
}
