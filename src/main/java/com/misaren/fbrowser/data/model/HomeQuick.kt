package com.misaren.fbrowser.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * @description 快速导航
 */
@Entity(tableName = "home_quick")
data class HomeQuick(
    @PrimaryKey(autoGenerate = true)
    var id: Int,
    var name: String,
    var url: String,
    var icon_url: String,
    var create_time: String
) {
    /**
     * 是否是快速导航
     */
    @Ignore
    var isHomeQuick: Boolean = false
}
