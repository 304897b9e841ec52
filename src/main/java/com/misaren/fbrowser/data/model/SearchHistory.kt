/*
 * Room entity recording a searched text and its day.
 */
package com.misaren.fbrowser.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ymd defaults to the current local date as a yyyyMMdd integer.
 */
@Entity(tableName = "search_history")
data class SearchHistory(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    var text: String, //搜索内容
    var ymd: Int = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()).toInt() //搜索时间
) {
    /**
     * Room does not store this field.
     */
    @Ignore
    var num = 0
}
