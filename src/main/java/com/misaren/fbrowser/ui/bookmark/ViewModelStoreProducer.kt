/*
 * Fetches the store lazily: each call runs the owner producer again and returns that owner's
 * store.
 */
package com.misaren.fbrowser.ui.bookmark

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProducer(private val ownerProducer:()->ViewModelStoreOwner) :()->ViewModelStore{
    override fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}
