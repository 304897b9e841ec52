/*
 * Exception that carries a numeric code alongside an optional message.
 */
package com.misaren.fbrowser.data.remote

class ApiCodeException(val code: Int, message: String? = null) : Exception(message)
