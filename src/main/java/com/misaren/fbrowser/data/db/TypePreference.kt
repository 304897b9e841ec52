/*
 * Stores a value of any type T under one SharedPreferences key as JSON, serialized and parsed with
 * the Gson instance in Retrofiter. The type argument is the reflected Type Gson uses to rebuild T,
 * so generic types such as lists keep their element type.
 */
package com.misaren.fbrowser.data.db

import android.content.SharedPreferences
import androidx.core.content.edit
import com.misaren.fbrowser.data.remote.Retrofiter
import java.lang.reflect.Type
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class TypePreference<T>(private val preferences: Lazy<SharedPreferences>,
                        private val name: String,
                        private val defaultValue: T,
                        private val type: Type) : ReadWriteProperty<Any, T> {

    override fun getValue(thisRef: Any, property: KProperty<*>) : T {
        val json = preferences.value.getString(name, null)
        return when(json) {
            // A missing key gives defaultValue; any stored string is parsed, so malformed JSON
            // surfaces as a Gson exception.
            null -> defaultValue
            else -> {
                Retrofiter.gson.fromJson(json, type)
            }
        }
    }

    /**
     * Unlike StringPreference, this always writes through apply().
     */
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) = preferences.value.edit {
        putString(name, Retrofiter.gson.toJson(value))
    }
}
