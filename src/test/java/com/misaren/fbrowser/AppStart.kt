package com.misaren.fbrowser

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Starts the app in its host (Robolectric) as Android would: the manifest's MAIN/LAUNCHER activity, the Application
 * first, with the stand-in server (stubs/server) answering for the app's hosts, an optional URL (-Dstart.url=...) as an
 * ACTION_VIEW intent to the activity that takes it, and with -Dstart.agree=true the taps a user makes on a first start
 * (agree, the guide's next). Prints the visible views and writes a PNG per screen under app/target/screenshots. Run by
 * the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        println("Stand-in server: ${stubs.server.StubServer.start()}")
        val launcher = launcherActivity()
        val cls = try { Class.forName(launcher) } catch (e: ClassNotFoundException) {
            println("The launcher activity $launcher is not in the build yet."); return
        }
        val url = System.getProperty("start.url").orEmpty()
        val app = RuntimeEnvironment.getApplication()
        // The device's part: free storage (4 GiB), and the system's downloads provider installed.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.providers.downloads"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.providers.downloads" }
        })
        // A link goes, as the system sends it, to the activity whose intent-filter takes it (the browser).
        val intent = if (url.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, launcher)
        else Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.packageName)
            .let { it.setClassName(app, app.packageManager.resolveActivity(it, 0)?.activityInfo?.name ?: launcher) }
        var activity: Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        settle()
        // Follow the activities the app starts itself (the splash hands on to the next screen); with
        // -Dstart.agree=true, tap what a user taps on the way: "agree", then "next" through the guide.
        val agree = System.getProperty("start.agree") == "true"
        for (step in 0 until 10) {
            val next = shadowOf(activity).peekNextStartedActivity()
            if (next == null) if (agree && tap(activity)) continue else break
            shadowOf(activity).nextStartedActivity
            report(activity)
            val nextCls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(nextCls, next).setup().get()
            settle()
        }
        report(activity)
    }

    private fun settle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)) }

    /** Taps the agreement's "agree" or the guide's "next", whichever is shown; false when neither is. */
    private fun tap(activity: Activity): Boolean {
        val roots = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).mapNotNull { it.window?.decorView }
        val button = roots.flatMap { root -> listOf(R.id.btn_agree, R.id.tv_next).mapNotNull { root.findViewById<View>(it) } }
            .firstOrNull { it.isShown } ?: return false
        println("-- tap #${button.resources.getResourceEntryName(button.id)}")
        button.performClick()
        settle()
        return true
    }

    private fun report(activity: Activity) {
        println("== ${activity.javaClass.name}${if (activity.isFinishing) " (finishing)" else ""}")
        printViews(activity.window.decorView, "  ")
        shot(activity.window.decorView, activity.javaClass.simpleName)
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach { dialog ->
            println("== dialog ${dialog.javaClass.name}")
            dialog.window?.decorView?.let { printViews(it, "  "); shot(it, activity.javaClass.simpleName + "-dialog") }
        }
    }

    private fun printViews(view: View, indent: String) {
        if (!view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect()) && view !is android.webkit.WebView) return // hidden, or off the screen (a web view added since the last layout still counts)
        val id = if (view.id != View.NO_ID) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { null } else null
        val text = ((view as? TextView)?.text ?: (view as? android.webkit.WebView)?.url)?.toString()?.takeIf { it.isNotBlank() }
        if (id != null || text != null) println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { " \"$it\"" } ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }

    private fun shot(view: View, name: String) {
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: ${file.absolutePath}")
    }

    private fun launcherActivity(): String {
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(File("../src/main/AndroidManifest.xml"))
        val pkg = doc.documentElement.getAttribute("package")
        val ns = "http://schemas.android.com/apk/res/android"
        val activities = doc.getElementsByTagName("activity")
        for (i in 0 until activities.length) {
            val element = activities.item(i) as org.w3c.dom.Element
            val names = element.getElementsByTagName("*").let { list -> (0 until list.length).map { (list.item(it) as org.w3c.dom.Element).getAttributeNS(ns, "name") } }
            if ("android.intent.action.MAIN" in names && "android.intent.category.LAUNCHER" in names) {
                val name = element.getAttributeNS(ns, "name")
                return if (name.startsWith(".")) pkg + name else name
            }
        }
        error("No MAIN/LAUNCHER activity in the manifest")
    }
}
