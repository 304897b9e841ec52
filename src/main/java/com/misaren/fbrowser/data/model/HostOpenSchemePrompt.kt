package com.misaren.fbrowser.data.model

/**
 * Only prompt is mutable; title and scheme may be null.
 */
data class HostOpenSchemePrompt(val id: Int, val host: String, val title: String?, val scheme: String?, var prompt: Boolean)
