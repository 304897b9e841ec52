package com.misaren.fbrowser.web

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** Shared steps of the web tests: a host screen, the main thread run until a condition, page requests. */
object WebTestKit {
    fun host(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        .apply { setContentView(FrameLayout(this)) }

    /** Runs the main looper (and lets background work go on) until [done]. */
    fun waitFor(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    /** Calls [block] as the page's JavaBridge thread does, while the main thread runs. */
    fun <T> onBridge(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): MutableMap<String, String> = mutableMapOf()
    }
}
