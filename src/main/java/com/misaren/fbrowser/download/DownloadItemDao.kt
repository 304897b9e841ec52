/*
 * Room access to the download_item table. All calls suspend except loadSync, which blocks the
 * calling thread. Both loaders return pages with the newest id first.
 */
package com.misaren.fbrowser.download

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class DownloadItemDao {

    /**
     * REPLACE overwrites a row with the same id. With id 0, Room generates a new id, and the
     * returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(item:DownloadItem):Long

    @Delete
    abstract suspend fun delete(item: DownloadItem)

    @Query("DELETE from download_item")
    abstract suspend fun deletes()

    @Query("UPDATE download_item SET total_length = :totalLength WHERE id = :id")
    abstract suspend fun updateTotalLength(totalLength: Long, id: Int)


    @Query("UPDATE download_item SET uri = :uri WHERE id = :id")
    abstract suspend fun updateUri(uri:String, id:Int)

    /**
     * For example, start 20 and size 10 returns the 21st to 30th newest rows.
     */
    @Query("SELECT * FROM download_item ORDER BY id DESC LIMIT :size OFFSET :start")
    abstract suspend fun load(start: Int, size: Int): List<DownloadItem>


    @Query("SELECT * FROM download_item ORDER BY id DESC LIMIT :size OFFSET :start")
    abstract fun loadSync(start: Int, size: Int): List<DownloadItem>
}
