/*
 * Stand-in for the Floo router's me.drakeet.floo.TargetNotFoundHandler (the library is not served
 * here); written from this app's callers.
 */
package me.drakeet.floo

import android.content.Context
import android.net.Uri
import android.os.Bundle

/**
 * Asked, in the order handlers were registered, to take a URL that no activity of the app claims.
 * Returns true when it handled the URL, which ends the chain.
 */
interface TargetNotFoundHandler {
    fun onTargetNotFound(context: Context, sourceUri: Uri, extras: Bundle, intentFlags: Int?): Boolean
}
