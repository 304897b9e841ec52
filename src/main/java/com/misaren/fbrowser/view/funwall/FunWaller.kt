/*
 * Keeps one shared in-memory list of fun wall entries. The list is filled first from JSON in
 * shared preferences and, if nothing is stored there, from the remote API. Adding or removing an
 * entry changes the list, writes it back to preferences and sends an event with the entry and its
 * index. The observer method lets a lifecycle owner receive those events. The add, remove and
 * contains methods do nothing until load has produced a list.
 */
package com.misaren.fbrowser.view.funwall

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.google.gson.reflect.TypeToken
import com.misaren.eventbus.ChannelScope
import com.misaren.eventbus.receiveEvent
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.LogHelper
import kotlinx.coroutines.CoroutineScope

class FunWaller {
    private val prefs by lazy {
        ContextHolder.context.applicationContext.getSharedPreferences(PREFS_FUN_WALL,
            Context.MODE_PRIVATE)
    }
    private var data: MutableList<FunWall>? = null

    suspend fun load(): List<FunWall>? {
        if(data == null) {
            val json = prefs.getString(PREF_FUN_WALL_DATA, null)
            if(json != null) {
                val type = object : TypeToken<List<FunWall>>(){}.type
                data = Retrofiter.gson.fromJson(json, type)
            }
        }
        // A list read from preferences is returned without a network call, even when it is empty.
        if(data != null) {
            return data
        }
        // If the request fails, the error is logged and null is returned, so load may retry on a
        // later call.
        try {
            val items = Retrofiter.api.getFunWalls().data
            if(items != null) {
                data = mutableListOf()
                data!!.addAll(items)
                save(items)
            }
        } catch (e: Exception) {
            LogHelper.e("fun_wall", e)
        }
        return data
    }

    fun save(funWalls: List<FunWall>) {
        val editor = prefs.edit()
        // This changes the passed objects themselves, so short-video entries held in data also
        // lose their items.
        for(fw in funWalls) {
            // the short videos' items are not persisted
            if(fw.view_type == FunWallViewType.viewTypeShortVideos) {
                fw.items = null
            }
        }
        editor.putString(PREF_FUN_WALL_DATA, Retrofiter.gson.toJson(funWalls))
        editor.apply()
    }

    /**
     * The position must be between 0 and the list size, or the list add throws. With unique,
     * nothing happens if any entry already has the same view type.
     */
    fun add(position: Int, fw: FunWall, unique: Boolean = false) {
        data?.let { fws->
            if(unique) {
                for (f in fws) {
                    if(f.view_type == fw.view_type) {
                        return
                    }
                }
            }
            fws.add(position, fw)
            sendEvent(EVENT_ADD_FUN_WALL, EventFunWall(position, fw))
            save(fws)
        }
    }

    fun add(fw: FunWall, unique: Boolean = false) {
        // Appends at the end, and does nothing while data is null.
        data?.let { this.add(it.size, fw, unique) }
    }

    fun remove(viewType: Int) {
        data?.let {
            val iterator = it.iterator()
            // The index is the entry's position before removal, and only the first matching entry
            // is removed.
            for ((index, fw) in iterator.withIndex()) {
                if(fw.view_type == viewType) {
                    iterator.remove()
                    save(data!!)
                    sendEvent(EVENT_DEL_FUN_WALL, EventFunWall(index, fw))
                    return
                }
            }
        }
    }

    fun contains(viewType: Int): Boolean {
        data?.let {
            for (fw in it) {
                if(fw.view_type == viewType) {
                    return true
                }
            }
        }
        return false
    }

    fun observer(owner: LifecycleOwner, tag: String, block: suspend CoroutineScope.(EventFunWall) -> Unit): ChannelScope = owner.receiveEvent<EventFunWall>(tag, active = false, block = block)

    companion object {
        @Volatile
        private var INSTANCE: FunWaller? = null
        // Double-checked locking: the lock is taken only while INSTANCE is null, and @Volatile
        // makes the assignment visible to other threads.
        fun getInstance(): FunWaller {
            if(INSTANCE == null) {
                synchronized(FunWaller::class.java) {
                    if(INSTANCE == null) {
                        INSTANCE = FunWaller()
                    }
                }
            }
            return INSTANCE!!
        }

        const val EVENT_ADD_FUN_WALL = "event_add_fun_wall"
        const val EVENT_DEL_FUN_WALL = "event_del_fun_wall"
        private const val PREFS_FUN_WALL = "fun_wall"
        private const val PREF_FUN_WALL_DATA = "fun_wall_data"
    }
}
