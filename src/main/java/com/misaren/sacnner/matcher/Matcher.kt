/*
 * Filtering contract where returning true from filter keeps an item.
 */
package com.misaren.sacnner.matcher

interface Matcher<T> {
    /**
     * 默认不过滤任何条目
     */
    fun filter(item:T):Boolean=true

}
