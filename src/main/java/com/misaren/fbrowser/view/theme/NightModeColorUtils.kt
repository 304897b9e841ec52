/*
 * Applies a day or night theme to an existing view tree and to the window's system bars without
 * recreating anything. Theme-aware views record, through getAttributeValue, which theme attributes
 * their layout referenced with "?". Later, changeColor walks the tree and lets each ThemeChanger
 * resolve those attributes again against the new Resources.Theme using the obtainStyled helpers.
 * The status bar helpers choose a strategy by platform level and by ROM probes done through
 * reflection.
 */
package com.misaren.fbrowser.view.theme

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.core.view.forEach
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.SystemBarHelper
import java.lang.reflect.Field
import java.util.regex.Pattern

object NightModeColorUtils {

    /**
     * The getter needs its own JVM name because the default one would clash with
     * getDefaultNavigationBarColor below. The value is read once from the app-wide context's
     * theme, with white as the fallback, and then cached.
     */
    @get:JvmName("defaultNavigationBarColorLazy")
    private val defaultNavigationBarColor by lazy {
        ContextHolder.context.theme.obtainStyledAttributes(
            intArrayOf(android.R.attr.navigationBarColor)
        ).run { getColor(0, Color.WHITE).also { recycle() } }
    }

    fun isDarkTheme(context: Context): Boolean {
        // Keeps only the night bits of uiMode; e.g. 0x21 (normal type, night yes) masks to 0x20,
        // which equals UI_MODE_NIGHT_YES.
        val flag = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return flag == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Depth-first: a group applies its own colors before its children. Views that are not
     * ThemeChanger are passed over, but their children are still visited.
     */
    fun changeColor(root: View, theme: Resources.Theme) {
        if (root is ViewGroup) {
            if (root is ThemeChanger) root.changeColor(theme)
            root.forEach {
                changeColor(it, theme)
            }
        } else {
            if (root is ThemeChanger) root.changeColor(theme)
        }
    }

    // Returns the attribute id referenced as "?<id>" in the layout, or -1.
    fun getAttributeValue(attrs: AttributeSet?, attr: Int): Int {
        if (attrs != null) {
            for (index in 0 until attrs.attributeCount) {
                if (attrs.getAttributeNameResource(index) == attr) {
                    val value = attrs.getAttributeValue(index)
                    // Only theme references count; a literal or "@" value makes the loop continue,
                    // ending in -1. E.g. "?2130903040" returns 2130903040.
                    if (value.startsWith("?")) {
                        return value.substring(1, value.length).toInt()
                    }
                }
            }
        }
        return -1
    }

    fun obtainStyledColorRes(theme: Resources.Theme, attr: Int, block: (color: Int) -> Unit) {
        // -1 is getAttributeValue's "no theme reference" result, so the block is not called and
        // the view keeps its value.
        if (attr == -1) return

        val typedArray = theme.obtainStyledAttributes(intArrayOf(attr))
        // An unresolved attribute yields 0, a transparent color, which is still passed on.
        block(typedArray.getColor(0, 0))
        typedArray.recycle()
    }

    fun obtainStyledDrawable(theme: Resources.Theme, attr: Int, block: (drawable: Drawable) -> Unit) {
        if (attr == -1) return

        val typedArray = theme.obtainStyledAttributes(intArrayOf(attr))
        // A null drawable skips the block.
        typedArray.getDrawable(0)?.let { block(it) }
        typedArray.recycle()
    }

    fun obtainStyledAttributes(theme: Resources.Theme, attr: Int, block: (typedArray: TypedArray) -> Unit) {
        if (attr == -1) return

        val typedArray = theme.obtainStyledAttributes(intArrayOf(attr))
        // The array is recycled as soon as the block returns, so the block must not keep it.
        block(typedArray)
        typedArray.recycle()
    }

    /**
     * The first ROM probe wins even on API 23+. The second is tried only below 23. Otherwise the
     * bar is tinted and the first ROM path is tried anyway, with failure only logged.
     */
    fun setStatusBarDarkMode(window: Window, dark: Boolean) {
        if (isFlyme4Later()) {
            setStatusBarDarkModeForFlyme4(window, dark)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarDarkModeForM(window, dark)
        } else if (isMIUI6Later()) {
            setStatusBarDarkModeForMIUI6(window, dark)
        } else {
            @ColorInt val bgColor = if (dark) Color.WHITE else Color.BLACK
            SystemBarHelper.tintStatusBar(window, bgColor, 0f)
            setStatusBarDarkModeForFlyme4(window, dark)
        }
    }

    fun setNavigationBarColor(window: Window, dark: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Non-dark restores the cached default, so it does not follow later theme changes.
            window.navigationBarColor = if (dark) Color.BLACK else getDefaultNavigationBarColor()
        }
    }

    private fun setStatusBarDarkModeForM(window: Window, dark: Boolean) {
        if (dark) {
            // The flags are assigned rather than OR'ed, so other visibility flags are replaced.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        // LAYOUT_FULLSCREEN draws content under the bar, so the first content child gets top
        // padding equal to the bar height, set rather than added.
        val contentView = window.decorView.findViewById(Window.ID_ANDROID_CONTENT) as ViewGroup
        contentView.getChildAt(0)?.apply {
            setPadding(paddingLeft, getStatusBarHeight(context), paddingRight, paddingBottom)
        }
    }

    private fun setStatusBarDarkModeForFlyme4(window: Window?, dark: Boolean): Boolean {
        var result = false
        if (null != window) {
            try {
                val lp = window.attributes
                val darkFlag: Field = WindowManager.LayoutParams::class.java
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags: Field = WindowManager.LayoutParams::class.java
                    .getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                // Only this bit changes; e.g. flags 0b0101 with bit 0b0010 give 0b0111 for dark
                // and 0b0101 otherwise. The attributes are then reassigned so the window applies
                // them.
                value = if (dark) {
                    value or bit
                } else {
                    value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                window.attributes = lp
                result = true
            } catch (e: Exception) {
                Log.e("StatusBar", "setStatusBarDarkIcon: failed")
            }
        }
        return result
    }

    private fun setStatusBarDarkModeForMIUI6(window: Window, dark: Boolean) {
        val clazz = window.javaClass
        try {
            var darkModeFlag = 0
            val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
            darkModeFlag = field.getInt(layoutParams)
            val setExtraFlags = clazz.getMethod(
                "setExtraFlags", Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType
            )
            // The first argument is the flag or 0, and the second is always the flag; reflection
            // failures are printed and ignored.
            setExtraFlags.invoke(window, if (dark) darkModeFlag else 0, darkModeFlag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isFlyme4Later(): Boolean {
        return Build.FINGERPRINT.contains("Flyme_OS_4")
                || Build.VERSION.INCREMENTAL.contains("Flyme_OS_4")
                || Pattern.compile("Flyme OS [4|5]", Pattern.CASE_INSENSITIVE)
            .matcher(Build.DISPLAY).find()
    }

    fun isMIUI6Later(): Boolean {
        return try {
            val clz = Class.forName("android.os.SystemProperties")
            val mtd = clz.getMethod("get", String::class.java)
            val str = mtd.invoke(null, "ro.miui.ui.version.name") as String
            // Strips every v or V, e.g. "V12" gives 12. Any failure, including a non-numeric name,
            // returns false.
            Integer.parseInt(str.replace("[vV]".toRegex(), "")) >= 6
        } catch (e: Exception) {
            false
        }
    }

    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId: Int =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // 0 when the platform dimension is absent.
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun getDefaultNavigationBarColor(): Int {
        return defaultNavigationBarColor
    }
}
