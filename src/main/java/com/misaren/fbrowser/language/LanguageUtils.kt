/*
 * Stores the chosen locale as JSON in the browser preferences and applies it to contexts.
 * saveLanguage writes the locale with Gson and sends a change event carrying it. getLanguage reads
 * the locale back and falls back to the system's first locale when nothing is stored.
 * attachBaseContext then wraps a context so that its resources use that locale, which means a
 * language must be saved before new contexts pick it up.
 */
package com.misaren.fbrowser.language

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import java.util.Locale

object LanguageUtils {
    fun attachBaseContext(context: Context?): Context? {
        val locale = getLanguage()
        return if (locale != null && context != null) {
            // From N onward, a separate configuration context is returned; below N, the existing
            // resources are updated in place and the same context is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                createConfigurationResources(context, locale)
            } else {
                val resources = context.resources
                val config = resources.configuration
                config.locale = locale
                resources.updateConfiguration(config, resources.displayMetrics)
                context
            }
        } else context
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun createConfigurationResources(context: Context, locale: Locale): Context {
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        // Callers must use this returned context, because the context that was passed in is not
        // the one built from the new configuration.
        return context.createConfigurationContext(configuration)
    }

    fun saveLanguage(locale: Locale) {
        SharedPreferenceBrowserStorage.getInstance().languageSelected =
            Retrofiter.gson.toJson(locale)
        sendEvent(LanguageChangedEvent.KEY, locale)
    }

    // Falls back to the system locale when no language has been saved
    fun getLanguage(): Locale {
        val json: String? = SharedPreferenceBrowserStorage.getInstance().languageSelected
        return if (!json.isNullOrEmpty()) {
            Retrofiter.gson.fromJson(
                json,
                Locale::class.java
            )
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContextHolder.context.resources.configuration.locales[0]
            } else {
                ContextHolder.context.resources.configuration.locale
            }
        }
    }
}
