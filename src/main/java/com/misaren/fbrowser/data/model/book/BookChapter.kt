/*
 * Room entity stored in the book_chapters table, one row per chapter; id stays 0 until Room
 * assigns one on insert.
 */
package com.misaren.fbrowser.data.model.book

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "book_chapters")
data class BookChapter(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val book_name: String,
    val cover: String?,
    val title: String,
    val url: String,
    val read_time: String
)
