package com.misaren.fbrowser.data.model.book

data class BookChapter(
    val id: Int,
    val book_name: String,
    val cover: String?,
    val title: String,
    val url: String,
    val read_time: String
)
