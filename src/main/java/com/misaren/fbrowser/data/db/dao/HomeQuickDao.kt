/*
 * Room access to the home_quick table, with rows read back in ascending id order,
 * replace-on-conflict inserts from a list or an array, and lookup or removal by url. refresh wraps
 * a full wipe and a reinsert in one transaction, so the table swap commits or rolls back as a
 * unit.
 */
package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.misaren.fbrowser.data.model.HomeQuick

@Dao
abstract class HomeQuickDao {
    @Query("SELECT * FROM home_quick ORDER BY id ASC")
    abstract suspend fun loadQuick(): List<HomeQuick>

    @Query("DELETE FROM home_quick")
    abstract suspend fun deletes()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertQuick(homeQuick: List<HomeQuick>): Array<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertQuick(homeQuick: Array<HomeQuick>): Array<Long>

    /**
     * Deleting comes first on purpose: reversing the order would remove the rows just inserted.
     */
    @Transaction
    open suspend fun refresh(homeQuick: List<HomeQuick>) {
        deletes()
        insertQuick(homeQuick)
    }

    /**
     * Returns a row count rather than a boolean, so zero means no row has this url.
     */
    @Query("SELECT COUNT(*) FROM home_quick WHERE url = :url")
    abstract suspend fun exist(url: String): Int

    @Query("DELETE FROM home_quick WHERE url = :url")
    abstract suspend fun deleteByUrl(url: String): Int

}
