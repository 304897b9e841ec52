/*
 * Room access to the t_download table; its list queries return the newest rows first by date.
 */
package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.misaren.fbrowser.data.model.DownloadInfo

@Dao
interface DownloadInfoDao {
    @Insert
    suspend fun insert(vararg infos: DownloadInfo):Array<Long>

    /**
     * Hides rows with status 2 or 3; offset 20 with limit 10 yields the 21st to 30th remaining
     * rows.
     */
    @Query("select * from t_download where status != 2 and status != 3 order by date desc limit :offset,:limit")
    suspend fun getRange(offset:Int,limit:Int):List<DownloadInfo>

    @Query("select * from t_download order by date desc")
    suspend fun getAll():List<DownloadInfo>

    @Query("select * from t_download where url = :url")
    suspend fun findByUrl(url:String):DownloadInfo?

    @Delete
    suspend fun delete(vararg info: DownloadInfo):Int

    /**
     * Removes only status 3 rows, one of the two states getRange hides.
     */
    @Query("delete from t_download where status == 3")
    suspend fun clear()
}
