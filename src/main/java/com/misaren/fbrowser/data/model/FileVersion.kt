package com.misaren.fbrowser.data.model

/**
 * 文本缓存版本
 */
data class FileVersion(
    val id: Int,
    val key: String,
    val url: String,
    val version: Int,
    val createTime: String
)
