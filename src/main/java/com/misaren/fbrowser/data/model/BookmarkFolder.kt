/*
 * Room entity for bookmark folders that form a tree through parent_id, with the root fixed at
 * ROOT_ID. Equality uses the name plus the parent name and ignores id. The companion builds raw
 * SQL that seeds or resets the root row.
 */
package com.misaren.fbrowser.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.misaren.fbrowser.utils.TimeHelper

/**
 * 书签文件夹表
 */
@Entity(tableName = "bookmark_folder")
data class BookmarkFolder(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    var name: String,
    var parent_id: Int = ROOT_ID,
    var parent_name: String?,
    var add_time: String = TimeHelper.getNowString(),
    var sort: Int = 0,
    var sid: Int = -1,
    var synced: Boolean = false,
    var update_time: Long = System.currentTimeMillis() / 1000
) : Selectable() {

    /**
     * In-memory only, not a table column; defaults to -1.
     */
    @Ignore
    var tempParentId: Int = -1

    /**
     * Folders match by name and parent_name, so the same name under different parents stays
     * distinct.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is BookmarkFolder) {
            other.name == name && other.parent_name == parent_name
        } else {
            super.equals(other)
        }
    }

    /**
     * Joins both parts with "-": name "A" with parent "B" hashes "A-B", and a null parent gives
     * "A-null".
     */
    override fun hashCode(): Int {
        return "$name-$parent_name".hashCode()
    }

    companion object {
        const val ROOT_ID = 1
        const val ROOT_NAME = "Root"

        /**
         * Root uses ROOT_ID as both id and parent_id, making it its own parent; INSERT OR REPLACE
         * rewrites the row, with fresh times, on each run.
         */
        fun getInsertRootFolderSql(): String {
            return "INSERT OR REPLACE INTO bookmark_folder(id, parent_id, name, add_time, sort, sid, synced, update_time) VALUES " +
                    "($ROOT_ID, $ROOT_ID, '$ROOT_NAME', '${TimeHelper.getNowString()}', 0, 1, 1, ${System.currentTimeMillis() / 1000})"
        }
    }

}
