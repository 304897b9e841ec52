/*
 * Backs a Boolean property with the SharedPreferences entry called name. Reads give the stored
 * value, or defaultValue when the key is absent.
 */
package com.misaren.fbrowser.data.db

import android.annotation.SuppressLint
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class BooleanPreference(
    private val preferences: Lazy<SharedPreferences>,
    private val name: String,
    private val defaultValue: Boolean
) : ReadWriteProperty<Any, Boolean> {

    override operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
        return preferences.value.getBoolean(name, defaultValue)
    }

    @SuppressLint("ApplySharedPref", "CommitPrefEdits")
    override operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
        // apply updates memory at once and disk later, so an immediate read already sees the
        // value.
        preferences.value.edit().putBoolean(name, value).apply()
    }
}
