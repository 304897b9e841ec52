package com.misaren.fbrowser.data.model

/**
 * Only grant can change after creation; title may be null.
 */
data class HostPermissions(
    val id: Int,
    val host: String,
    val title: String?,
    val permission: String,
    var grant: Boolean
)
