/*
 * Unchecked cast: erasure means a mismatched T fails only where values are read.
 */
package com.misaren.fbrowser.livevent

import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<Any>.cast() = this as MutableLiveData<T>
