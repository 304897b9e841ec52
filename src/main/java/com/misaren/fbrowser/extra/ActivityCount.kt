/*
 * Counts the process's live activities through lifecycle callbacks and forwards start, stop and
 * destroy events to MusicPlayer. listen must be called once with the Application before the
 * counter moves. getCount returns the counter and, when it is above one, recounts the real total
 * by reading ActivityThread's internal activity map via reflection, then stores that size back
 * into the counter. If reflection throws, the unchanged counter is returned.
 */
package com.misaren.fbrowser.extra

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.web.sniffer.audio.MusicPlayer

object ActivityCount {
    @Volatile
    private var count = 0

    fun listen(application: Application) {
        application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                LogHelper.e("ActivityCount- created", activity::class.java.simpleName)
                ++count
            }

            override fun onActivityStarted(activity: Activity) {
                MusicPlayer.onActivityStarted(activity)
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                MusicPlayer.onActivityStopped(activity)
            }


            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle
            ) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                LogHelper.e("ActivityCount- destroyed", activity::class.java.simpleName)
                --count
                MusicPlayer.onActivityDestroyed(activity)
            }
        })
    }

    fun getCount(): Int {
        // Reflection runs only when the counter exceeds one; a value of zero or one is returned as
        // is.
        if (count > 1) {
            val list = mutableListOf<Activity>()
            try {
                val clazz = Class.forName("android.app.ActivityThread")
                val currentActivityThreadMethod =
                    clazz.getDeclaredMethod("currentActivityThread")
                currentActivityThreadMethod.isAccessible = true
                val currentActivityThread = currentActivityThreadMethod.invoke(null)

                val mActivitiesField = clazz.getDeclaredField("mActivities")
                mActivitiesField.isAccessible = true
                val activities =
                    mActivitiesField[currentActivityThread] as Map<Any, Any>
                for (entry in activities.entries) {
                    // Each map value is an internal activity record whose activity field holds the
                    // Activity instance.
                    val record = entry.value!!
                    val activityField = record::class.java.getDeclaredField("activity")
                    activityField.isAccessible = true
                    list.add(activityField[record] as Activity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return count
            }
            // Resyncs the counter with the live total; for example, a counter of 3 with two
            // recorded activities becomes 2.
            count = list.size
        }
        return count
    }
}
