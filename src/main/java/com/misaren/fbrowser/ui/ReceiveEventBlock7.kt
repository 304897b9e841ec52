/*
 * Runs block with scope as its receiver; the Unit argument is unused.
 */
package com.misaren.fbrowser.ui

import kotlinx.coroutines.CoroutineScope

suspend fun receiveEventBlock7(
    scope: CoroutineScope,
    unit: Unit,
    block: suspend CoroutineScope.() -> Unit
) {
    block.invoke(scope)
}
