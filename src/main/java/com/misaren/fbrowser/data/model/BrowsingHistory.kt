/*
 * Room stores one visited page per row; a null id lets Room assign one on insert.
 */
package com.misaren.fbrowser.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity
data class BrowsingHistory(
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    var title: String,
    var url: String,
    var time: Long = System.currentTimeMillis()
) {
    /**
     * Kept out of the table, so every loaded row reads false.
     */
    @Ignore
    var isHomeQuick = false
}
