package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.misaren.fbrowser.data.model.SearchHistory

@Dao
interface SearchHistoryDao {

    @Query("SELECT * FROM search_history ORDER BY ymd DESC, id DESC Limit :size")
    suspend fun loadTextHistory(size: Int): List<SearchHistory>

    /**
     * Both bounds are exclusive yyyyMMdd days: start is the upper limit and end the lower, e.g.
     * start=20210110, end=20210101 returns days 2 to 9, newest first.
     */
    @Query(
        "SELECT * FROM search_history " +
                "WHERE ymd < :start AND ymd > :end " +
                "ORDER BY ymd DESC, id DESC Limit :size"
    )
    suspend fun loadTextHistory(
        start: Int,
        end: Int,
        size: Int
    ): List<SearchHistory>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: SearchHistory): Long

    @Query("DELETE FROM search_history WHERE text=:text")
    suspend fun deleteText(text: String)

    @Query("DELETE FROM search_history")
    suspend fun deletes()

}
