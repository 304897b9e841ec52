/*
 * Backs an Int property with a SharedPreferences key. A setting that defaults to 0 reads 0 until
 * its first write.
 */
package com.misaren.fbrowser.data.db

import android.annotation.SuppressLint
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class IntPreference(
    private val preferences: Lazy<SharedPreferences>,
    private val name: String,
    private val defaultValue: Int
) : ReadWriteProperty<Any, Int> {

    override operator fun getValue(thisRef: Any, property: KProperty<*>): Int {
        return preferences.value.getInt(name, defaultValue)
    }

    @SuppressLint("ApplySharedPref", "CommitPrefEdits")
    override operator fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
        // apply queues the disk write, so the setter doesn't block the caller.
        preferences.value.edit().putInt(name, value).apply()
    }
}
