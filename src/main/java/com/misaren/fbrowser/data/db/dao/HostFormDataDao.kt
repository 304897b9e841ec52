/*
 * Room access to saved form data per host: one lookup, a replace-on-conflict insert and a full
 * clear.
 */
package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.misaren.fbrowser.data.model.HostFormData

@Dao
interface HostFormDataDao {

    /**
     * LIKE lets % and _ in host act as wildcards, and Limit 1 keeps a single match or yields null.
     */
    @Query("SELECT * FROM host_form_data where host LIKE :host Limit 1")
    fun load(host: String): HostFormData?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: HostFormData)

    @Query("DELETE FROM host_form_data")
    suspend fun deletes()

}
