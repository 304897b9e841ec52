package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.misaren.fbrowser.data.model.SearchHistory

@Dao
interface SearchHistoryDao {

    @Query("SELECT keyword, time FROM search_history ORDER BY time DESC Limit :size")
    suspend fun loadTextHistory(size: Int): List<SearchHistory>

    /**
     * Both bounds are exclusive: start is the upper limit and end the lower, e.g. start=100,
     * end=50 returns times 51 to 99, newest first.
     */
    @Query(
        "SELECT keyword, time FROM search_history " +
                "WHERE time < :start AND time > :end " +
                "ORDER BY time DESC Limit :size"
    )
    suspend fun loadTextHistory(
        start: Int,
        end: Int,
        size: Int
    ): List<SearchHistory>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: SearchHistory): Long

    @Query("DELETE FROM search_history WHERE keyword=:text")
    suspend fun deleteText(text: String)

    @Query("DELETE FROM search_history")
    suspend fun deletes()

}
