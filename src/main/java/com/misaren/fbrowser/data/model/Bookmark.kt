/*
 * Room entity for the bookmark table with an index on folder_id. Defaults put new bookmarks in the
 * root folder and stamp the current time. Equality and hashing depend on url alone.
 */
package com.misaren.fbrowser.data.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.misaren.fbrowser.utils.TimeHelper

@Entity(tableName = "bookmark", indices = [Index("folder_id")])
data class Bookmark(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,//主键
    var folder_id: Int = BookmarkFolder.ROOT_ID,//文件夹ID
    var folder_name: String, //书签文件夹
    var title: String, //标题
    var url: String, //网址
    var add_time: String = TimeHelper.getNowString(),//插入时间
    var update_time: Long = System.currentTimeMillis() / 1000,//更新时间
    var sort: Int = 0,
    var sid: Int = -1,
    var synced: Boolean = false
) : Selectable() {

    /**
     * Kept only in memory; Room neither stores nor reads it.
     */
    @Ignore
    var isHomeQuick: Boolean = false
    /**
     * Two bookmarks with the same url in different folders count as equal, so sets or distinct()
     * collapse them; hashCode follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Bookmark) {
            other.url == url
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }
}
