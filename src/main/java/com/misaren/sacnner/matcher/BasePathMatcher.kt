/*
 * Supplies scan paths and converts a path into an item, or null.
 */
package com.misaren.sacnner.matcher

import com.misaren.sacnner.model.BaseItem

interface BasePathMatcher<T:BaseItem>:Matcher<T> {
    fun providePaths():Array<String>

    /**
     * 将路径填入实体类
     */
    fun fill(path:String):T?
}
