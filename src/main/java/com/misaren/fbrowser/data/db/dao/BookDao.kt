/*
 * Room DAO over the book_chapters table. Each row is one saved chapter, a book is the set of rows
 * sharing book_name, and single chapters are removed by title.
 */
package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.misaren.fbrowser.data.model.book.BookChapter

@Dao
interface BookDao {
    /**
     * In SQLite, LIMIT start,size means offset then row count. There is no ORDER BY, so the order
     * of pages is not fixed.
     */
    @Query("SELECT * FROM book_chapters LIMIT :start,:size")
    suspend fun selectBooks(start: Int, size: Int): List<BookChapter>

    @Query("DELETE FROM book_chapters WHERE title = :title")
    suspend fun deleteChapter(title: String)

    @Query("DELETE FROM book_chapters")
    suspend fun deleteChapters()

    /**
     * Returns the number of rows deleted, which is 0 when no chapter has that book_name.
     */
    @Query("DELETE FROM book_chapters WHERE book_name = :name")
    suspend fun deleteBook(name: String): Int

    /**
     * With IGNORE, an insert that conflicts on a unique key is dropped, and the existing row stays
     * unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun collectChapter(chapter: BookChapter)

    /**
     * Counts the book's saved chapters, 0 when the book is not on the shelf.
     */
    @Query("SELECT COUNT(title) FROM book_chapters WHERE book_name = :bookName")
    suspend fun existBook(bookName: String) : Int

    @Query("SELECT COUNT(title) FROM book_chapters")
    suspend fun count() : Int
}
