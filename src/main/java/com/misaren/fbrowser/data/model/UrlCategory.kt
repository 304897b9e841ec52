package com.misaren.fbrowser.data.model

// Models
data class UrlCategory(
    val id: Int,
    val name: String,
    val description: String
)
