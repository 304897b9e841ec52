/*
 * Room access to the search_engine table. Engines are read back in id order, inserted singly or as
 * a list, updated column by column, or cleared. The insert wrappers reset ids before delegating to
 * the raw inserts.
 */
package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.misaren.fbrowser.data.model.SearchEngine

@Dao
interface SearchEngineDao {

    /**
     * In the order they were inserted.
     */
    @Query("SELECT * FROM search_engine ORDER BY id ASC")
    suspend fun loadSearchEngines(): List<SearchEngine>

    @Query("DELETE FROM search_engine")
    suspend fun deletes()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEngine(engine: SearchEngine)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEngines(engines: List<SearchEngine>): Array<Long>

    /**
     * Each engine's id is set to 0 in place before inserting, so ids carried in are not written
     * and the caller's objects are changed.
     */
    @Transaction
    suspend fun insert(engines: List<SearchEngine>) {
        engines.forEach {
            it.id = 0
        }
        insertEngines(engines)
    }

    @Transaction
    suspend fun insert(engine: SearchEngine) {
        engine.id = 0
        insertEngine(engine)
    }

    /**
     * Changes only url for the given id and leaves other columns alone; an unknown id updates
     * nothing.
     */
    @Query("UPDATE search_engine SET url=:url WHERE id = :id")
    suspend fun updateEngine(id: Int, url: String)

    /**
     * Name and pinyin change together; url and id are untouched.
     */
    @Query("UPDATE search_engine SET name=:name, pinyin=:pinyin WHERE id = :id")
    suspend fun updateEngine(id: Int, name: String, pinyin: String)

}
