/*
 * Room entity for the search_engine table, with an id generated on insert.
 */
package com.misaren.fbrowser.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "search_engine")
data class SearchEngine(
    @PrimaryKey(autoGenerate = true)
    var id: Int,
    var name: String, //搜索引擎名称
    var pinyin: String, //搜索引擎名称拼音
    var url: String //搜索链接
)
