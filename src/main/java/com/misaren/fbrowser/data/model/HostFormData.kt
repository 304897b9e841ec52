/*
 * Room row storing one data string for each host.
 */
package com.misaren.fbrowser.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on host allows at most one row per host.
 */
@Entity(tableName = "host_form_data", indices = [Index(value = ["host"], unique = true)])
data class HostFormData(
    @PrimaryKey(autoGenerate = true)
    val id: Int,
    val host: String,
    val data: String
)
