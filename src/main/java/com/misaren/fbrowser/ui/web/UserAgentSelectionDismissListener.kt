/*
 * Declares one no-argument callback for hosts that react to a user-agent dialog detaching.
 */
package com.misaren.fbrowser.ui.web

interface UserAgentSelectionDismissListener {
    fun onUserAgentDialogDetach()
}
