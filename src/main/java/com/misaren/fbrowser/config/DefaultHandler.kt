/*
 * Fallback for Floo routes with no matching target. It posts the whole source URI as an OPEN_URL
 * event with the URI string as payload, and it always returns true, so the route counts as
 * handled.
 */
package com.misaren.fbrowser.config

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.misaren.eventbus.sendEvent
import me.drakeet.floo.TargetNotFoundHandler

class DefaultHandler : TargetNotFoundHandler {

    override fun onTargetNotFound(
        context: Context,
        sourceUri: Uri,
        extras: Bundle,
        intentFlags: Int?
    ): Boolean {
        val uri = sourceUri.toString()
        sendEvent(Events.OPEN_URL, uri)
        return true
    }
}
