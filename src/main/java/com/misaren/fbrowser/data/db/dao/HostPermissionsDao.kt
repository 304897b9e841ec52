/*
 * Room access to permission records stored per host and permission name. Callers can page through
 * distinct hosts, through one host's rows or through all rows, and fetch a single host/permission
 * pair. Replace-on-conflict inserts and updates, per-row deletes, per-host deletes and a full
 * clear change the table.
 */
package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.misaren.fbrowser.data.model.HostPermissions

@Dao
interface HostPermissionsDao {

    /**
     * Paging here runs over distinct host values, so start=10 skips ten hosts rather than ten
     * rows.
     */
    @Query(
        "SELECT DISTINCT host FROM host_permissions " +
                "Limit :size OFFSET :start"
    )
    suspend fun loadHosts(start: Int, size: Int): List<String>

    @Query(
        "SELECT * FROM host_permissions " +
                "WHERE host=:host " +
                "Limit :size OFFSET :start"
    )
    /**
     * Pages through the records of a single host; none of the paged queries has an ORDER BY.
     */
    suspend fun load(
        host: String, start: Int, size: Int
    ): List<HostPermissions>

    @Query(
        "SELECT * FROM host_permissions " +
                "Limit :size OFFSET :start"
    )
    suspend fun load(start: Int, size: Int): List<HostPermissions>

    @Query(
        "SELECT * FROM host_permissions " +
                "WHERE host=:host AND permission=:permission"
    )
    /**
     * Null when that host has no record for this permission.
     */
    suspend fun load(host: String, permission: String): HostPermissions?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg item: HostPermissions)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(item: HostPermissions)

    @Delete
    suspend fun delete(vararg item: HostPermissions)

    /**
     * Removes every permission row of the host in one statement.
     */
    @Query("DELETE FROM host_permissions WHERE host=:host")
    suspend fun deleteHost(host: String)

    @Query("DELETE FROM host_permissions")
    suspend fun deletes()

}
