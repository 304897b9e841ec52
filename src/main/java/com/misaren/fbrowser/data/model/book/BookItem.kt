/*
 * Plain book record with a name, an optional cover, a link and a read time.
 */
package com.misaren.fbrowser.data.model.book

data class BookItem(
    val id: Int,
    val name: String,
    val cover: String?,
    val url: String,
    val read_time: String
)
