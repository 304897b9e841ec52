/*
 * Pairs a status code and optional message with a typed payload.
 */
package com.misaren.fbrowser.data.model

data class ResponseWrapper<T>
    (
    val status: Int,
    val msg: String?,
    val data: T
)
