/*
 * Room row holding a mutable grant flag for one permission string on one host.
 */
package com.misaren.fbrowser.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "host_permissions")
data class HostPermissions(
    @PrimaryKey(autoGenerate = true)
    val id: Int,
    val host: String,
    val title: String?,
    val permission: String,
    var grant: Boolean
)
