/*
 * Room DAO for the BrowsingHistory table, with paged reads, search, and lookup of one entry by
 * url. Insertion takes an array and replaces conflicting rows, and delete() clears the whole
 * table.
 */
package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.misaren.fbrowser.data.model.BrowsingHistory

@Dao
interface HistoryDao {
    /**
     * LIMIT start, size is offset then count, with no ORDER BY.
     */
    @Query("SELECT * FROM BrowsingHistory LIMIT :start, :size")
    suspend fun loadHistories(start: Int, size: Int) : List<BrowsingHistory>

    /**
     * key goes to LIKE unchanged, so callers add % wildcards for a substring match.
     */
    @Query("SELECT * FROM BrowsingHistory WHERE url LIKE :key OR title LIKE :key LIMIT :start,:size")
    suspend fun queryHistories(key: String, start: Int, size: Int) : List<BrowsingHistory>

    /**
     * Returns null when that url has no entry.
     */
    @Query("SELECT * FROM BrowsingHistory WHERE url = :url LIMIT 1")
    suspend fun queryHistoryByUrl(url: String) : BrowsingHistory?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(histories: Array<BrowsingHistory>) : Array<Long>

    /**
     * Matches rows by primary key.
     */
    @Delete
    suspend fun deleteHistory(vararg histories: BrowsingHistory)

    @Query("DELETE FROM BrowsingHistory")
    suspend fun delete()
}
