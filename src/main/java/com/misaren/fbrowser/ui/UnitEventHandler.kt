/*
 * handle runs the stored block in the caller's scope and ignores its Unit argument.
 */
package com.misaren.fbrowser.ui

import kotlinx.coroutines.CoroutineScope

class UnitEventHandler(
    val block: suspend CoroutineScope.() -> Unit
) {
    suspend fun CoroutineScope.handle(unit: Unit) {
        block()
    }
}
