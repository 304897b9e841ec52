/*
 * Adds and removes home quick entries in the database inside the caller's lifecycle coroutine
 * scope, and broadcasts each change as an event. Adding skips URLs that are already stored and
 * reports the result with a toast, while deleting shows nothing.
 */
package com.misaren.fbrowser.ui.homequick

import android.widget.Toast
import androidx.lifecycle.LifecycleCoroutineScope
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.TimeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HomeQuickRepository {

    fun addToHomeQuick(lifecycleCoroutineScope: LifecycleCoroutineScope, title: String, url: String, icon_url: String = "") {
        // The work runs in the caller's scope, so it is cancelled if that lifecycle owner is
        // destroyed.
        lifecycleCoroutineScope.launch {
            val homeQuickDao = AppDatabase.getInstance().homeQuickDao()
            // Duplicates are judged by URL alone: any count above zero stops the insert, whatever
            // the title.
            if (homeQuickDao.exist(url) > 0) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(ContextHolder.context, R.string.url_exist,
                        Toast.LENGTH_SHORT).apply { show() }
                }
                return@launch
            }
            val homeQuick = HomeQuick(0, name = title, url = url, icon_url = icon_url, create_time = TimeHelper.getNowString())
            AppDatabase.getInstance().homeQuickDao().insertQuick(arrayOf(homeQuick))
            // Sent after the insert call returns, carrying the inserted object.
            sendEvent("add_to_home_quick", homeQuick)
            withContext(Dispatchers.Main) {
                Toast.makeText(ContextHolder.context, R.string.success_to_add_home_quick,
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun deleteHomeQuick(lifecycleCoroutineScope: LifecycleCoroutineScope,url: String) {
        lifecycleCoroutineScope.launch {
            AppDatabase.getInstance().homeQuickDao().deleteByUrl(url)
            // Listeners receive only the URL, not a HomeQuick.
            sendEvent("delete_home_quick", url)
        }
    }

}
