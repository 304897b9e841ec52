/*
 * Room access to per-host prompt records keyed by host and scheme. Records can be found by exact
 * pair, paged through, inserted or updated with replacement, deleted individually or cleared.
 */
package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.misaren.fbrowser.data.model.HostOpenSchemePrompt

@Dao
interface HostOpenSchemePromptDao {

    @Query(
        "SELECT * FROM host_open_scheme_prompt " +
                "WHERE host=:host AND scheme=:scheme"
    )
    /**
     * Both host and scheme must match exactly; the result is null when no record exists.
     */
    suspend fun load(host: String, scheme: String): HostOpenSchemePrompt?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: HostOpenSchemePrompt): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(item: HostOpenSchemePrompt)

    @Delete
    suspend fun delete(vararg item: HostOpenSchemePrompt)

    @Query("DELETE FROM host_open_scheme_prompt")
    suspend fun deletes()

    /**
     * start is a row offset and size a page length, so start=20, size=10 gives rows 21 to 30;
     * without ORDER BY the query itself fixes no order across pages.
     */
    @Query("SELECT * FROM host_open_scheme_prompt Limit :size OFFSET :start")
    suspend fun load(start: Int, size: Int): List<HostOpenSchemePrompt>

}
