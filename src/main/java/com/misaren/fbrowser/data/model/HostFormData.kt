package com.misaren.fbrowser.data.model

/**
 * Equality includes id: same host and data under different ids are unequal.
 */
data class HostFormData(
    val id: Int,
    val host: String,
    val data: String
)
