/*
 * Runs one reader-mode overlay at a time: enter() puts a separate FckWebView inside a FrameLayout
 * box over the given parent, with a thin progress bar at the top, and loads the reader page there.
 * Taps on that view become page-turn or toolbar JavaScript calls. Content comes from the original
 * web view's readModeData, and the next URL is loaded in that original view. Bookshelf state sits
 * in isCollect: it is read from the book DAO on entry, flipped by collect() and passed to the page
 * through toggleCollect. exit() undoes enter(); it destroys the reader view, detaches the box and
 * clears the session flags.
 */
package com.misaren.fbrowser.web.readmode

import android.graphics.Color
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.data.model.book.BookChapter
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.SystemBarHelper
import com.misaren.fbrowser.utils.TimeHelper
import com.misaren.fbrowser.utils.Utils
import com.misaren.fbrowser.view.funwall.FunWallViewType
import com.misaren.fbrowser.view.funwall.FunWaller
import com.misaren.fbrowser.web.FckWebView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.js.ReadModeJavascriptInterface
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReadModeHandler {

    companion object {
        /**
         * A lazily built shared instance; the session state below lives on whichever instance
         * callers use.
         */
        val INSTANCE by lazy { ReadModeHandler() }

        private const val READ_MODE_PATH = "/readmode2/readmode.html"

        /** The reader page; the system property fbrowser.server points it at that server. */
        val readModeUrl: String
            get() = (System.getProperty("fbrowser.server") ?: "https://readmode-host.example") + READ_MODE_PATH
    }

    /**
     * Set at the end of enter() and cleared only when exit()'s main-thread coroutine runs, so
     * enter() stays a no-op until that coroutine has run.
     */
    var inReading = false
        private set

    /**
     * Written from background coroutines in resetIsCollectValue and collect, so it may still hold
     * the previous book's value just after enter().
     */
    var isCollect = false
        private set

    /**
     * The toolbar height in pixels; it is cut from the bottom page-down zone.
     */
    private val toolbarHeight by lazy { 56f.dp }
    private val progressBar by lazy {
        ProgressBar(ContextHolder.context, null, android.R.attr.progressBarStyleHorizontal)
    }
    private var fromHome = false

    /**
     * Holds the reader view at index 0, with the progress bar and any tips overlay above it. The
     * bar is 2dp tall and its top margin equals the status bar height, so it sits just under the
     * status bar.
     */
    private val box by lazy {
        FrameLayout(ContextHolder.context).apply {
            id = R.id.read_mode
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                2f.dp.toInt()
            )
            layoutParams.gravity = Gravity.TOP
            layoutParams.topMargin = SystemBarHelper.getStatusBarHeight(context)
            addView(progressBar, layoutParams)
        }
    }
    /**
     * The page being read: it supplies readModeData and loads the next URL.
     */
    private var originWebView: FckWebView? = null
    /**
     * Built on the first enter after creation or exit, then destroyed and set to null in exit, so
     * each session gets a new view.
     */
    private var webView: FckWebView? = null
    private val gestureDetector by lazy {
        GestureDetector(ContextHolder.context, object : GestureDetector.SimpleOnGestureListener() {
            // Tap zones by y, for a screen height of 2000: below 850 pages up, 850 up to 1150
            // toggles the toolbar, and from 1150 up to box.height minus the toolbar pages down.
            // Taps on the toolbar fall through to super and are not consumed.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val y = e.y

                val screenHeight = Utils.getScreenHeight(ContextHolder.context)

                // 点击上方 42.5%区域 向上翻页
                if (y < screenHeight * 0.425) {
                    webView?.postJavascript("pageUp()")
                    return true
                }
                // 点击中间区域 显示/隐藏工具栏
                else if (y < screenHeight - screenHeight * 0.425) {
                    webView?.postJavascript("controlToolbar()")
                    return true
                }
                // 点击底部区域(工具栏以上) 向下翻页
                else if (y < box.height - toolbarHeight) {
                    // Counts page-downs in this session. On exactly the third one, if the book is
                    // not collected, the prompt is offered; showCollectDialog adds its own daily
                    // and total limits.
                    pageDownCount++
                    if (pageDownCount == 3 && !isCollect) {
                        showCollectDialog()
                    }
                    webView?.postJavascript("pageDown()")
                    return true
                }
                return super.onSingleTapUp(e)
            }
        })
    }
    /**
     * URLs the caller may open straight in reader mode. It is a set, so a URL is kept once, and
     * every exit() empties it.
     */
    private val autoEnterUrls = hashSetOf<String>()

    /**
     * The y of the last ACTION_DOWN that the gesture detector did not consume.
     */
    private var downY = 0f

    private var pageDownCount = 0
    fun canAutoEnter(url: String): Boolean {
        return autoEnterUrls.contains(url)
    }

    /**
     * fromHome is overwritten on every call, even when the URL is already stored, so the latest
     * caller decides.
     */
    fun addAutoUrl(url: String, fromHome: Boolean = false) {
        this.fromHome = fromHome
        if (!autoEnterUrls.contains(url)) {
            autoEnterUrls.add(url)
        }
    }

    fun enter(parent: ViewGroup, currentWebView: FckWebView) {
        // Already reading: the reader views are in place.
        if (inReading) return
        // Resetting here makes the third-page-down prompt count per session.
        pageDownCount = 0
        originWebView = currentWebView
        if (webView == null) {
            webView = FckWebView(parent.context).apply {
                // The night-mode background is chosen only when the view is built.
                setBackgroundColor(
                    if (SharedPreferenceBrowserStorage.getInstance().nightMode) {
                        Color.BLACK
                    } else Color.WHITE
                )
                ReadModeJavascriptInterface.addJavascriptInterface(this)
                webChromeClient = ReadModeWebChromeClient()

                // Touches the detector does not consume are measured as drags. If the up point is
                // more than 20px from the down point, the signed distance goes to the page; down
                // at 500 and up at 440 sends -60.0. Returning false leaves the WebView's own touch
                // handling in place.
                setOnTouchListener { view, event ->
                    if (!gestureDetector.onTouchEvent(event)) {
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                downY = event.y
                            }
                            MotionEvent.ACTION_UP -> {
                                val distance = event.y - downY
                                if (abs(distance) > 20) {
                                    postJavascript("setToolbarAnimator($distance)")
                                }
                            }
                        }
                    }
                    false
                }
            }
        }
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Index 0 keeps the reader under the progress bar and any tips overlay.
        box.addView(webView, 0, layoutParams)
        val storage = SharedPreferenceInstructionStorage.getInstance()
        val today = TimeHelper.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        // The first-use tips appear at most three times in total and at most once per yyyy-MM-dd
        // day. A tap on them removes them.
        if (storage.enterReadModeShowTipsCount < 3 && storage.enterReadModeShowTipsTime != today) {
            val tips = LayoutInflater.from(parent.context).inflate(R.layout.view_read_mode_first_tips, null)
            box.addView(tips, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            tips.setOnClickListener {
                box.removeView(tips)
            }
            storage.enterReadModeShowTipsCount++
            storage.enterReadModeShowTipsTime = today
        }
        parent.addView(box, layoutParams)
        webView!!.loadUrl(readModeUrl)
        inReading = true
        // Needs originWebView set above: it looks up the current title so the page's collect
        // button matches the database.
        resetIsCollectValue()
    }

    /**
     * Auto-enter URLs are cleared at once, but the teardown is posted to the main thread. Until it
     * runs, inReading stays true and the views stay attached.
     */
    fun exit() {
        clearAutoEnterUrl()
        GlobalScope.launch(Dispatchers.Main) {
            if(fromHome) {
                sendEvent("show_home")
            }
            webView?.apply {
                // Out of the box too, or the next session's reader would sit beneath it.
                box.removeView(this)
                clearCache(true)
                destroy()
                // With this null, the next enter builds a new reader view.
                this@ReadModeHandler.webView = null
            }
            originWebView = null
            // The box is detached from any parent, so the next enter can attach it to a new one.
            val parent = box.parent
            if (parent is ViewGroup) {
                parent.removeView(box)
            }
            inReading = false
            fromHome = false
        }
    }

    private fun clearAutoEnterUrl() {
        if (autoEnterUrls.isNotEmpty()) {
            autoEnterUrls.clear()
        }
    }

    fun loadNextUrl(nextUrl: String) {
        GlobalScope.launch(Dispatchers.Main) {
            // The original page is navigated, not the reader view.
            originWebView?.loadUrl(nextUrl)
        }
    }

    fun notifyFetchData() {
        webView?.apply {
            // post queues the JavaScript call on the view's UI thread, so callers off the main
            // thread can use these notifications.
            post {
                postJavascript("native_call_notify_got_data()")
            }
        }
    }

    fun notifyLoadFinish() {
        webView?.apply {
            post {
                postJavascript("native_call_load_finished()")
            }
        }
    }

    /**
     * Null when no original view is set.
     */
    fun getReadModeData(): ReadModeData? {
        return originWebView?.readModeData
    }

    /**
     * The bar shows when progress drops below 100 while hidden, and hides at exactly 100. Other
     * values leave the visibility as it is.
     */
    fun setProgress(newProgress: Int) {
        progressBar.progress = newProgress
        if (newProgress < 100 && progressBar.visibility == View.GONE) {
            progressBar.visibility = View.VISIBLE
        } else if (newProgress == 100) {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Toggles by book name in a default-dispatcher coroutine. If the name exists it is deleted;
     * otherwise a chapter row for the current title and url is stored. The toast and the page's
     * toggleCollect then run on the main thread.
     */
    fun collect() {
        getReadModeData()?.apply {
            GlobalScope.launch {
                val name = getBookName(title)
                isCollect = AppDatabase.getInstance().bookDao().existBook(name) > 0
                if (isCollect) {
                    AppDatabase.getInstance().bookDao().deleteBook(name)
                    isCollect = false
                    sendEvent("delete_bookshelf")
                } else {
                    val bookChapter = BookChapter(0, name, null, title, url, TimeHelper.getNowString())
                    // A count of zero means this is the first book, so a bookshelf tile is added
                    // to FunWaller before the insert.
                    if (AppDatabase.getInstance().bookDao().count() == 0) {
                        FunWaller.getInstance().add(FunWall(FunWallViewType.viewTypeBookshelf, null, "", null, ContextHolder.context.getString(R.string.more), "fbrowser://bookshelf"), true)
                    }
                    AppDatabase.getInstance().bookDao().collectChapter(bookChapter)
                    isCollect = true
                    sendEvent("add_bookshelf")
                }

                withContext(Dispatchers.Main) {
                    // The toast is skipped if exit() cleared the original view in the meantime.
                    originWebView?.context?.apply {
                        Toast.makeText(
                            this,
                            if (isCollect) R.string.added_to_bookshelf else R.string.cancel,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                    webView?.postJavascript("toggleCollect($isCollect)")
                }
            }
        }
    }

    fun readNextChapter() {
        // Only for a collected book: stores another chapter row for the current page under the
        // same book name.
        if (isCollect) {
            getReadModeData()?.apply {
                GlobalScope.launch {
                    val name = getBookName(title)
                    val bookChapter = BookChapter(0, name, null, title, url, TimeHelper.getNowString())
                    AppDatabase.getInstance().bookDao().collectChapter(bookChapter)
                }
            }
        }
    }

    private fun getBookName(title: String): String {
        // The non-greedy group takes the first run of non-whitespace before a separator run.
        // "MyNovel Chapter 3" gives "MyNovel"; a title with no separator is returned whole.
        return Regex("(\\S+?)[\\s-_#|]+").find(title)?.groupValues?.getOrNull(1) ?: title
    }

    private fun resetIsCollectValue() {
        getReadModeData()?.apply {
            val bookname = getBookName(title)
            GlobalScope.launch {
                // The lookup runs off the main thread; the result is then sent to the reader page
                // on the main thread.
                isCollect = AppDatabase.getInstance().bookDao().existBook(bookname) > 0
                withContext(Dispatchers.Main) {
                    webView?.postJavascript("toggleCollect($isCollect)")
                }
            }
        }
    }

    private fun showCollectDialog() {
        val storage = SharedPreferenceInstructionStorage.getInstance()
        val today = TimeHelper.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        // The prompt is limited to three times in total and once per day. Both counters change
        // when it is shown, not when it is accepted.
        if (storage.showReadModeCollectDialogCount >= 3 || storage.showReadModeCollectDialogTime == today) {
            return
        }
        webView?.apply {
            val dialog = BottomSheetDialog(context, R.style.Widget_AppTheme_BottomSheet)
            val dialogView = View.inflate(context, R.layout.dialog_bottom_permission, null)
            val tvTips = dialogView.findViewById<TextView>(R.id.tv_tips)
            val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)
            val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
            tvTips.text = context.getString(R.string.tips_read_mode_collect)
            btnOk.setOnClickListener {
                dialog.cancel()
                // Here collect() adds the book, since the prompt is only offered when isCollect
                // was false at the tap.
                collect()
            }
            btnCancel.setOnClickListener {
                dialog.cancel()
            }
            dialog.setContentView(dialogView)
            dialog.show()
            storage.showReadModeCollectDialogCount += 1
            storage.showReadModeCollectDialogTime = today
        }
    }

}
