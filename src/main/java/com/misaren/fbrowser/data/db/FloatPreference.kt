/*
 * Backs a Float property with one SharedPreferences key. The Lazy preferences object is resolved
 * only when the property is first read or written.
 */
package com.misaren.fbrowser.data.db

import android.annotation.SuppressLint
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class FloatPreference(
    private val preferences: Lazy<SharedPreferences>,
    private val name: String,
    private val defaultValue: Float
) : ReadWriteProperty<Any, Float> {

    override operator fun getValue(thisRef: Any, property: KProperty<*>): Float {
        // Returns defaultValue when the key has never been written.
        return preferences.value.getFloat(name, defaultValue)
    }

    @SuppressLint("ApplySharedPref", "CommitPrefEdits")
    override operator fun setValue(thisRef: Any, property: KProperty<*>, value: Float) {
        preferences.value.edit().putFloat(name, value).apply()
    }
}
