/*
 * Gives each BaseScopeViewHolder one coroutine scope on the main dispatcher, created on first read
 * and kept under a fixed tag key.
 */
@file:JvmName("BaseScopeViewHolderKt")

package com.misaren.fbrowser.view.funwall.holder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val JOB_KEY = "com.misaren.fbrowser.view.funwall.holder.JOB_KEY"

val BaseScopeViewHolder.viewModelScope: CoroutineScope
    get() {
        val scope: CoroutineScope? = this.getTag(JOB_KEY)
        if (scope != null) {
            return scope
        }
        // If another caller stored first, that scope wins.
        return setTagIfAbsent(
            JOB_KEY,
            CloseableCoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        )
    }
