/*
 * Room row with a mutable prompt flag for each host and scheme pair.
 */
package com.misaren.fbrowser.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "host_open_scheme_prompt", indices = [Index(value = ["host", "scheme"], unique = true)])
data class HostOpenSchemePrompt(@PrimaryKey(autoGenerate = true) val id: Int = 0, val host: String, val title: String?, val scheme: String?, var prompt: Boolean)
