/*
 * Room access to short-video play records: insert with replacement, read newest first in pages,
 * delete one entry or all.
 */
package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.misaren.fbrowser.data.model.ShortVideoPlayRecord

@Dao
interface ShortVideoDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlayRecord(history: ShortVideoPlayRecord): Long

    /**
     * Sorted by create_time descending, then paged: start=0, size=20 gives the twenty newest.
     */
    @Query("SELECT * FROM short_video_play_record ORDER BY create_time DESC Limit :size OFFSET :start")
    suspend fun loadPlayRecords(start: Int, size: Int): List<ShortVideoPlayRecord>

    /**
     * Matching on both svid and create_time removes one play entry, not every play of that video.
     */
    @Query("DELETE FROM short_video_play_record WHERE svid=:svid and create_time = :createTime")
    suspend fun delete(svid: Int, createTime: String)

    @Query("DELETE FROM short_video_play_record")
    suspend fun deleteAllPlayRecord()
}
