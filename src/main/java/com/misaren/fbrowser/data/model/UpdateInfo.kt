/*
 * Holds one app update's details: download link, hash, version code and name, and whether updating
 * is mandatory.
 */
package com.misaren.fbrowser.data.model

data class UpdateInfo(
    val apk_url: String,
    val appid: Int,
    val create_time: String,
    val description: String,
    val hash: String,
    val id: Int,
    val must_update: Boolean,
    val version_code: Int,
    val version_name: String
)
