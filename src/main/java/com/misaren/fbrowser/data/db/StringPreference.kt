/*
 * Exposes one SharedPreferences key as a delegated String? property, so reads return the stored
 * string or defaultValue when the key is absent. The preferences are wrapped in Lazy, so the
 * SharedPreferences object is first obtained on the first get or set.
 */
package com.misaren.fbrowser.data.db

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class StringPreference(private val preferences: Lazy<SharedPreferences>,
                       private val name: String,
                       private val defaultValue: String?,
                       private val commit: Boolean = false) : ReadWriteProperty<Any, String?> {

    override fun getValue(thisRef: Any, property: KProperty<*>)
            : String? = preferences.value.getString(name, defaultValue)

    /**
     * The commit flag is passed to edit(): true writes synchronously with commit(), while the
     * default false queues the write with apply().
     */
    override fun setValue(thisRef: Any,
                          property: KProperty<*>,
                          value: String?) = preferences.value.edit(commit) {
        putString(name, value)
    }
}
