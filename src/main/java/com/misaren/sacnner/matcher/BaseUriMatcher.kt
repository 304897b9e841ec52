package com.misaren.sacnner.matcher

import android.database.Cursor
import android.net.Uri
import com.misaren.sacnner.model.BaseItem

/**
 * Matches rows of a content provider (e.g. MediaStore files): the query comes from the provide* methods, and each
 * row becomes an item through fill.
 */
interface BaseUriMatcher<T : BaseItem> : Matcher<T> {
    fun provideUri(): Uri

    fun provideProjection(): Array<String>?

    fun provideSelection(): String? = null

    fun provideSelectionArgs(): Array<String>? = null

    fun provideSortOrder(): String? = null

    /**
     * Called once per query, before any row is filled, so fill can read columns by cached index.
     */
    fun cacheColumnIndices(cursor: Cursor)

    /**
     * 将当前行填入实体类
     */
    fun fill(cursor: Cursor): T
}
