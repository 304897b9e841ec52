/*
 * Holds a user's profile fields and token; every field except id can be reassigned.
 */
package com.misaren.fbrowser.data.model

data class User(
    val id: Int,
    var nickname: String,
    var avatar: String,
    var sex: Int,
    var phone: String,
    var token: String,
    var createTime: String
)
