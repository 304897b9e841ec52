package com.misaren.fbrowser.view.funwall.holder

import android.view.View
import androidx.annotation.MainThread
import androidx.recyclerview.widget.RecyclerView
import com.misaren.fbrowser.extension.RemoteFun
import com.misaren.fbrowser.view.funwall.FunWallViewHolderLifecycle
import java.io.Closeable
import java.io.IOException
import java.util.HashMap

abstract class BaseScopeViewHolder(view: View) : RecyclerView.ViewHolder(view), RemoteFun,
    FunWallViewHolderLifecycle {

    @Volatile
    private var isCleared = false

    /**
     * 线程安全的标识，表示holder是否已从窗口分离
     * 可以用来判断异步协程执行完毕后是否需要继续执行
     */
    @Volatile
    protected var isDetached = false
        private set

    // holding a collection of user defined key/value pair(tag)
    private val mBagOfTags: HashMap<String, Any> = HashMap()

    override fun onViewAttached() {
        isDetached = false
    }

    override fun onViewDetached() {
        isDetached = true
    }

    override fun destroy() {
        this.clear()
    }

    /**
     * This method will be called when this ViewHolder is cleared.
     */
    @MainThread
    protected open fun onCleared() {
    }

    @MainThread
    fun clear() {
        // Set before closing, so a tag added during or after clear is closed at once instead of
        // being kept.
        isCleared = true
        synchronized(mBagOfTags) {
            for (value in mBagOfTags.values) {
                // An IOException from one close is rethrown and stops the loop, leaving later tags
                // unclosed and onCleared uncalled.
                closeWithRuntimeException(value)
            }
        }
        onCleared()
    }

    /**
     * Sets a tag associated with this viewHolder and a key.
     * If the given [newValue] is [Closeable], it will be closed once
     * [clear] is called on this object.
     * If a value was already set for the given key, this calls do nothing and
     * returns the currently associated value, the given [newValue] would be ignored
     * If the ViewHolder is already cleared, the given [newValue] will be closed
     * and it will not be associated with this ViewHolder.
     */
    fun <T> setTagIfAbsent(key: String, newValue: T): T {
        val previous = synchronized(mBagOfTags) {
            val current = mBagOfTags[key]
            if (current == null) {
                // A null newValue fails this cast, so null cannot be stored; an existing value is
                // never replaced.
                mBagOfTags[key] = newValue as Any
            }
            current
        }
        @Suppress("UNCHECKED_CAST")
        val result = (previous ?: newValue) as T
        // Also closes a value that was already stored.
        if (isCleared) {
            closeWithRuntimeException(result as Any)
        }
        return result
    }

    /**
     * Returns the tag associated with this ViewHolder and the specified key.
     */
    fun <T> getTag(key: String): T? {
        synchronized(mBagOfTags) {
            // The cast is unchecked; asking for the wrong type fails later where the value is
            // used.
            @Suppress("UNCHECKED_CAST")
            return mBagOfTags[key] as T?
        }
    }

    private fun closeWithRuntimeException(obj: Any) {
        if (obj is Closeable) {
            try {
                obj.close()
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }
}
