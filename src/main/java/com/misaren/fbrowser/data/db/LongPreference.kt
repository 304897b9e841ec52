/*
 * Backs a Long property, such as a timestamp, with a SharedPreferences key. Writes go through
 * apply and do not wait for the disk.
 */
package com.misaren.fbrowser.data.db

import android.annotation.SuppressLint
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LongPreference(
    private val preferences: Lazy<SharedPreferences>,
    private val name: String,
    private val defaultValue: Long
) : ReadWriteProperty<Any, Long> {

    override operator fun getValue(thisRef: Any, property: KProperty<*>): Long {
        // getLong throws ClassCastException when the key was stored as another type, so each name
        // must keep one type.
        return preferences.value.getLong(name, defaultValue)
    }

    @SuppressLint("ApplySharedPref", "CommitPrefEdits")
    override operator fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
        preferences.value.edit().putLong(name, value).apply()
    }
}
