/*
 * Runs the browser's main screen: a home page (fun wall, quick links, banner) and a web container
 * that shows one tab's FckWebView at a time, switched by toggling visibility. TabsContainer owns
 * the tabs and calls back here through TabSwitcher.Observer (addTab, removeTab, switch, inited,
 * updateTitle, updateIcon), and each shown tab's webListener points here for page events. Typed or
 * received text goes through addressOf and then toTab or enterUrlOrWord, which open a new tab or
 * load into currentWebView. Incoming intents reach dispatchIntent from inited and from
 * onNewIntent. currentIndex and currentWebView are the shared state that the tab callbacks keep in
 * step with the tab-list adapter.
 */
package com.misaren.fbrowser.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.DownloadManager
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ActionMode
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.CycleInterpolator
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.huawei.hms.ml.scan.HmsScan
import com.misaren.eventbus.receiveEvent
import com.misaren.eventbus.receiveEvent0
import com.misaren.fbrowser.R
import com.misaren.fbrowser.aspect.OnEventReport
import com.misaren.fbrowser.data.model.SearchEngine
import com.misaren.fbrowser.download.DownloadHelper
import com.misaren.fbrowser.extra.ActivityCount
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.ui.bookmark.HistoryViewModel
import com.misaren.fbrowser.ui.bookmark.WebsiteActivity
import com.misaren.fbrowser.ui.input.InputFragment
import com.misaren.fbrowser.ui.input.InputObserver
import com.misaren.fbrowser.ui.qr.ScanResultActivity
import com.misaren.fbrowser.utils.SystemBarHelper
import com.misaren.fbrowser.utils.TimeHelper
import com.misaren.fbrowser.utils.UpdateUtil
import com.misaren.fbrowser.view.MenuSheetLayout
import com.misaren.fbrowser.view.funwall.FunWallRecyclerView
import com.misaren.fbrowser.view.guide.NoviceGuide
import com.misaren.fbrowser.view.theme.ThemeConstraintLayout
import com.misaren.fbrowser.view.theme.ThemeFrameLayout
import com.misaren.fbrowser.view.theme.ThemeImageView
import com.misaren.fbrowser.view.theme.ThemeRecyclerView
import com.misaren.fbrowser.view.theme.ThemeTextView
import com.misaren.fbrowser.view.theme.ThemeView
import com.misaren.fbrowser.web.FckWebView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.Tab
import com.misaren.fbrowser.web.TabCover
import com.misaren.fbrowser.web.TabSwitcher
import com.misaren.fbrowser.web.TabsContainer
import com.misaren.fbrowser.web.WebFileChooser
import com.misaren.fbrowser.web.WebFullScreenHandler
import com.misaren.fbrowser.web.WebUrlLoader
import com.misaren.fbrowser.web.adblock.AdBlocker
import com.misaren.fbrowser.web.download.DownloadBroadcastReceiver
import com.misaren.fbrowser.web.readmode.ReadModeHandler
import com.misaren.fbrowser.web.widgets.WebLongPressMenu

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.launch

import me.drakeet.floo.Floo

/**
 * Plays three roles: it observes TabsContainer, it receives page events from the shown tab, and it
 * receives typed text from InputFragment.
 */
class MainActivity : BaseActivity(), TabSwitcher.Observer, TabSwitcher.WebListener,
    InputObserver {

    companion object {

        /**
         * Extra key for a URL passed by start; dispatchIntent reads it back under
         * ACTION_START_FROM_OTHER_ACTIVITY.
         */
        private const val EXTRA_OPEN_URL = "extra_open_url"
        private const val ACTION_START_FROM_OTHER_ACTIVITY = "action_start_from_other_activity"
        /**
         * Intent actions that dispatchIntent turns into a new tab, incognito or plain.
         */
        const val ACTION_OPEN_PRIVATE_TAB = "com.misaren.fbrowser.OPEN_PRIVATE_TAB"
        const val ACTION_OPEN_TAB = "com.misaren.fbrowser.OPEN_TAB"

        /**
         * scan result
         */
        const val RESULT = "SCAN_RESULT"

        /**
         * request code of the QR scan
         */
        internal const val REQUEST_CODE_SCAN_ONE = 0X01

        /**
         * Brings this screen up from another screen. A null or empty url adds no extra, so
         * dispatchIntent only shows the screen. The fade transition is applied only when the
         * caller is an Activity, because overridePendingTransition belongs to Activity.
         */
        fun start(context: Context, url: String? = "") {
            val intent = Intent(context, MainActivity::class.java)
            intent.action = ACTION_START_FROM_OTHER_ACTIVITY
            if (!url.isNullOrEmpty()) {
                intent.putExtra(EXTRA_OPEN_URL, url)
            }
            context.startActivity(intent)
            if (context is Activity) {
                context.overridePendingTransition(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
            }
        }
    }

    /**
     * Created on the first file-chooser request. It also gets the first look at every activity
     * result in onActivityResult.
     */
    private val fileChooser by lazy { WebFileChooser(this) }

    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
     * ends the activity.
     */
    private var preTime: Long = 0

    private lateinit var historyViewModel: HistoryViewModel
    internal lateinit var viewModel: MainViewModel

    private var searchEngine: SearchEngine? = null
    /**
     * Every assignment re-runs setupReadModeStatus, so switching tabs, closing all tabs or losing
     * the last tab updates the read-mode icon and guide.
     */
    internal var currentWebView: FckWebView? = null
        set(value) {
            field = value
            setupReadModeStatus()
        }
    /**
     * Adapter position of the shown tab cover. It stays -1 until inited or the first switch, and
     * removeTab moves it down when an earlier tab is removed.
     */
    private var currentIndex: Int = -1


    /**
     * 全屏
     */
    private val fullScreenHandler by lazy { WebFullScreenHandler(this) }


    internal lateinit var tabsContainer: TabsContainer

    /**
     * Created on first use and added to layout_root at full size, so every use must come after
     * setContentView.
     */
    internal val menuSheetLayout by lazy {
        MenuSheetLayout(this).apply {
            id = R.id.menu_sheet_layout
            this@MainActivity.findViewById<ThemeConstraintLayout>(R.id.layout_root).addView(
                this,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Holds TabCover items. updateTitle, updateIcon and removeTab use its positions as tab indices
     * and cast the items to TabCover.
     */
    internal lateinit var adapterTabs: RecyclerAdapter
    private lateinit var downloadReceiver: BroadcastReceiver

    /**
     * Item id of the copy action in the text-selection menu, recorded in onActionModeStarted for
     * other code in the package.
     */
    internal var copyActionMenuId: Int? = null
    /**
     * The read-mode guide while it is shown. Back press and setupReadModeStatus dismiss it and set
     * it to null.
     */
    internal var xsGuide: NoviceGuide? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        SystemBarHelper.immersiveStatusBar(this, 0f)

        // Both view models must exist before setupHome and observeData, which fetch from viewModel
        // and observe it.
        historyViewModel = ViewModelProvider(this).get(HistoryViewModel::class.java)
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        setupHomeMenu()
        setupTabList()
        setupWebMenu()
        setupHome()

        // The observer is registered before the layout pass below, so the tab callbacks fired by
        // initTabs arrive here.
        tabsContainer = TabsContainer.getInstance()
        tabsContainer.setObserver(this)

        // Tab restore waits for the first layout pass, so the Snackbar anchor and the containers
        // have sizes. The listener removes itself, so this block runs once.
        findViewById<ThemeConstraintLayout>(R.id.layout_root).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    findViewById<ThemeConstraintLayout>(R.id.layout_root).viewTreeObserver.removeOnGlobalLayoutListener(
                        this
                    )
                    // When askBeforeRecoverTabs is set and a snapshot exists, a URL in the launch
                    // intent is opened at once without asking; without such a URL the user is
                    // offered the restore. With no snapshot the saved state is cleared, and the
                    // launch URL is handed along.
                    if (SharedPreferenceBrowserStorage.getInstance().askBeforeRecoverTabs) {
                        if (SharedPreferenceBrowserStorage.getInstance().browserSnapshot != null) {
                            val urlFilledFromOutside = intent?.data?.toString()
                            if (urlFilledFromOutside != null) {
                                toTab(urlFilledFromOutside)
                            } else {
                                showRestoreTabsChooseView()
                            }
                        } else {
                            tabsContainer.clearLocalSaveAfterUserNotRecover(this@MainActivity, intent?.data?.toString())
                        }
                    } else {
                        // Without the ask setting, tabs are restored directly.
                        tabsContainer.initTabs(this@MainActivity)
                    }
                    // The menu sheet is set up only after the tabs have been started.
                    setupMenuSheetLayout()
                }
            })

        // The status bar is immersive, so content is pushed below it by its height: padding on the
        // web container and the fun wall, and a top margin on the tab list.
        val statusBarHeight = SystemBarHelper.getStatusBarHeight(this)
        findViewById<ThemeFrameLayout>(R.id.layout_web_container).setPadding(
            0,
            statusBarHeight,
            0,
            0
        )
        (findViewById<ThemeRecyclerView>(R.id.recycler_view_tabs).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.setMargins(0, statusBarHeight, 0, it.bottomMargin)
        }

        findViewById<FunWallRecyclerView>(R.id.recycler_view).setPadding(
            0,
            statusBarHeight,
            0,
            0
        )
        (findViewById<FunWallRecyclerView>(R.id.recycler_view).layoutParams as CoordinatorLayout.LayoutParams).let {
            (it.behavior as AppBarLayout.ScrollingViewBehavior).apply {
                // Raises the scroll behaviour's overlap by the same status bar height that was
                // added as padding above.
                overlayTop += statusBarHeight
            }
        }

        registerDownloadComplete()

        observeData()

        viewModel.fetchDefaultConfig()

        UpdateUtil.checkUpdate(this, false)

        AdBlocker.INSTANCE.refreshNewVersion()
    }

    /**
     * Intents that arrive while the activity exists are handled by the same routing that inited
     * uses for the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        dispatchIntent(intent)
    }

    /**
     * Offers tab restore in a long Snackbar anchored to the fu1 button. Tapping yes restores the
     * tabs. Any other dismissal (timeout, swipe, replacement) clears the saved tabs. The yes tap
     * also dismisses the bar with DISMISS_EVENT_ACTION, and that case does nothing so the restore
     * is kept.
     */
    private fun showRestoreTabsChooseView() {
        Snackbar.make(findViewById<ThemeImageView>(R.id.iv_home_fu1), R.string.recovery_tabs_text, Snackbar.LENGTH_LONG)
            .setAnchorView(findViewById<ThemeImageView>(R.id.iv_home_fu1))
            .setAction(android.R.string.yes,
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        tabsContainer.initTabs(this@MainActivity)
                    }
                }).addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(
                    transientBottomBar: Snackbar?,
                    event: Int
                ) {
                    when (event) {
                        DISMISS_EVENT_ACTION -> { // do nothing
                        }
                        else -> tabsContainer.clearLocalSaveAfterUserNotRecover(this@MainActivity, null)
                    }
                }
            }).show()
    }

    private fun observeData() {
        viewModel.homeQuick.observe(this, Observer {
            // The quick-link grid always gets a trailing "add" string after the real entries. For
            // example, three saved links produce four cells.
            val list = mutableListOf<Any>()
            list.addAll(it)
            list.add("add")
            findViewById<FunWallRecyclerView>(R.id.recycler_view).refreshHomeQuick(list)
        })
        // A change of search engine reloads the cached engine, which addressOf does not use; it
        // asks SearchEngineManager directly.
        SearchEngineManager.getInstance().event.observe(this, Observer {
            searchEngine = SearchEngineManager.currentEngine()
            setupSearchEngine()
        })
        // Event-bus hooks: "new_tab" opens a tab with its payload, and "open_url" goes through
        // toTab and addressOf.
        receiveEvent<String>("new_tab") {
            tabsContainer.newTab(this@MainActivity, it)
        }

        receiveEvent<String>("open_url") {
            toTab(it)
        }

        // Events for background tabs are ignored; only the shown web view refreshes the icon.
        receiveEvent<Any>("read_mode_status_change") {
            if (it == currentWebView) {
                setupReadModeStatus()
            }
        }

        receiveEvent<Boolean>("on_quick_mode_changed") {
            if (it) {
                findViewById<FloatingActionButton>(R.id.fab_quick_edit_exit).show()
            } else {
                findViewById<FloatingActionButton>(R.id.fab_quick_edit_exit).hide()
            }
        }

        // Does nothing when home is already shown.
        receiveEvent0("show_home") {
            if (isBrowsing()) {
                showHome()
            }
        }

        // Runs the page script pauseAudio() in the shown tab, if there is one.
        receiveEvent0("pause_web_audio") {
            currentWebView?.postJavascript("pauseAudio()", null)
        }

        UserSignInHandler.getInstance().userInfoChanged.observe(this, Observer {
            menuSheetLayout.setSignInInfo(it)
        })
    }

    private fun setupSearchEngine() {
        searchEngine?.let {
        }
    }

    /**
     * Listens for the download manager's completion broadcast for the activity's whole life;
     * onDestroy unregisters it.
     */
    private fun registerDownloadComplete() {
        downloadReceiver = DownloadBroadcastReceiver()
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From Android 14 a receiver registered at run time must say whether other apps may reach it:
        // the system's download manager sends this broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        else registerReceiver(downloadReceiver, filter)
    }

    /**
     * Home-bar buttons. The more-menu button passes a web view only while browsing, so the sheet
     * opened from home gets null.
     */
    private fun setupHomeMenu() {
        findViewById<ThemeImageView>(R.id.iv_home_fu1).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_fu1")
            override fun onClick(v: View?) {
                WebsiteActivity.start(this@MainActivity, false)
            }
        })
        findViewById<ThemeImageView>(R.id.iv_home_menu_search).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_input_search")
            override fun onClick(v: View?) {
                showInput()
            }
        })

        findViewById<ThemeImageView>(R.id.iv_home_tabs).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_tabs")
            override fun onClick(v: View?) {
                controlTabMenu()
            }
        })

        findViewById<ThemeImageView>(R.id.iv_home_more_menu).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_more")
            override fun onClick(v: View?) {
                menuSheetLayout.expand(if (isBrowsing()) currentWebView else null)
            }
        })
    }

    private fun setupWebMenu() {
        findViewById<ThemeTextView>(R.id.tv_web_title).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_web_title")
            override fun onClick(v: View?) {
                showInput()
            }
        })
        // Goes back in page history. With no history it returns to home, and the page stays loaded
        // in the hidden container.
        findViewById<ThemeImageView>(R.id.iv_web_back).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_web_back")
            override fun onClick(v: View?) {
                if (currentWebView != null && currentWebView!!.canGoBack()) {
                    currentWebView!!.goBack()
                } else {
                    showHome()
                }
            }
        })

        // Works like back. onProgressChanged sets this button to a home icon when no forward
        // history remains, which matches this fallback.
        findViewById<ThemeImageView>(R.id.iv_web_forward).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_web_forward")
            override fun onClick(v: View?) {
                if (currentWebView != null && currentWebView!!.canGoForward()) {
                    currentWebView!!.goForward()
                } else {
                    showHome()
                }
            }
        })

        findViewById<ThemeImageView>(R.id.iv_web_close).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_web_close")
            override fun onClick(v: View?) {
                // Returns to home only for a page that is not fully loaded, has no back history
                // and has fewer than two history entries. For example, a first page stuck at 40%
                // goes home, while a page reached by a link only stops loading.
                currentWebView?.let {
                    it.stopLoading()
                    if (it.canGoBack() || it.progress == 100) {
                        return
                    }
                    val historyList = it.copyBackForwardList()
                    if (historyList.size < 2) {
                        // 网页打开后关闭，退回首页
                        showHome()
                    }
                }

            }
        })

        // A long press on the title enters read mode when the page supports it. It returns true so
        // no click follows.
        findViewById<ThemeTextView>(R.id.tv_web_title).setOnLongClickListener(object :
            View.OnLongClickListener {
            @OnEventReport("menu_read_mode")
            override fun onLongClick(v: View?): Boolean {
                currentWebView?.apply {
                    if (canReadMode) {
                        ReadModeHandler.INSTANCE.enter(this@MainActivity.findViewById(R.id.layout_root), this)
                    }
                }
                return true
            }
        })

        findViewById<ThemeImageView>(R.id.iv_web_tabs).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_tabs")
            override fun onClick(v: View?) {
                controlTabMenu()
            }
        })

        findViewById<ThemeImageView>(R.id.iv_web_more_menu).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_more")
            override fun onClick(v: View?) {
                menuSheetLayout.expand(if (isBrowsing()) currentWebView else null)
            }
        })

        // Returns from home to the shown tab's page, but only when that tab has a URL.
        findViewById<ThemeImageView>(R.id.iv_web_show).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("menu_web_show")
            override fun onClick(v: View?) {
                if (currentWebView != null && !webViewUrl.isNullOrEmpty()) {
                    showWeb()
                }
            }
        })

        findViewById<ThemeImageView>(R.id.iv_read_mode).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("title_read_mode")
            override fun onClick(v: View?) {
                currentWebView?.let {
                    if (it.canReadMode)
                        ReadModeHandler.INSTANCE.enter(findViewById(R.id.layout_root), it)
                }
            }
        })
    }

    private fun setupMenuSheetLayout() {
        // The coroutine is tied to the activity's lifecycle and is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { setupMenuSheetAfterDelay() }
    }

    /**
     * Toggles the tab list. If both the list and its dim background are showing, it hides them.
     * Otherwise it slides the list to translationY 0 over 150 ms and makes both visible when the
     * animation starts.
     */
    private fun controlTabMenu() {
        if (findViewById<ConstraintLayout>(R.id.layout_tab_list).visibility != View.GONE &&
            findViewById<ThemeView>(R.id.view_background).visibility != View.GONE
        ) {
            hideTabMenu()
            return
        }
        findViewById<ConstraintLayout>(R.id.layout_tab_list).animate()
            .translationY(0f)
            .setDuration(150L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    findViewById<ConstraintLayout>(R.id.layout_tab_list).visibility = View.VISIBLE
                    findViewById<ThemeView>(R.id.view_background).visibility = View.VISIBLE
                }
            })
            .start()
    }

    /**
     * Slides the list down by its own height. The background goes at the start, so taps reach the
     * page at once. The list becomes GONE only at the end, so it stays visible while it moves.
     */
    private fun hideTabMenu() {
        findViewById<ConstraintLayout>(R.id.layout_tab_list).animate()
            .translationY(findViewById<ConstraintLayout>(R.id.layout_tab_list).height.toFloat())
            .setDuration(150L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    findViewById<ThemeView>(R.id.view_background).visibility = View.GONE
                }

                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    findViewById<ConstraintLayout>(R.id.layout_tab_list).visibility = View.GONE
                }
            })
            .start()
    }

    private fun setupTabList() {
        // Starts the list shifted up by its own height; controlTabMenu animates it to 0.
        findViewById<ConstraintLayout>(R.id.layout_tab_list).translationY =
            -findViewById<ConstraintLayout>(R.id.layout_tab_list).height.toFloat()
        // The list's empty area, the bottom spacer and the dim background all close the list.
        findViewById<ConstraintLayout>(R.id.layout_tab_list).setOnClickListener(
            object : View.OnClickListener {
                @OnEventReport("hide_tab_list")
                override fun onClick(v: View?) {
                    hideTabMenu()
                }
            }
        )
        findViewById<Space>(R.id.view_tabs_menu_bottom).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("hide_tab_list")
            override fun onClick(v: View?) {
                hideTabMenu()
            }
        })
        findViewById<ThemeView>(R.id.view_background).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("hide_tab_list")
            override fun onClick(v: View?) {
                hideTabMenu()
            }
        })
        findViewById<ThemeImageView>(R.id.iv_add).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("new_tab")
            override fun onClick(v: View?) {
                tabsContainer.newTab(this@MainActivity)
            }
        })
        findViewById<ThemeImageView>(R.id.iv_incognito).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("new_incognito_tab")
            override fun onClick(v: View?) {
                tabsContainer.newTab(this@MainActivity, null, true)
            }
        })
        // Clears both the container and the adapter. Setting currentWebView to null also hides the
        // read-mode icon through its setter. The count then reads 0 and home is shown.
        findViewById<ThemeImageView>(R.id.iv_close_all).setOnClickListener(object :
            View.OnClickListener {
            @OnEventReport("close_all_tab")
            override fun onClick(v: View?) {
                tabsContainer.clear()
                adapterTabs.clear()
                currentWebView = null
                refreshTabCountTextView()
                showHome()
            }
        })
        // Rows are built by TabListBuilder. A move duration of 0 makes reordered rows jump without
        // animating.
        adapterTabs = findViewById<ThemeRecyclerView>(R.id.recycler_view_tabs).setup(
            LinearLayoutManager(
                this
            )
        ) {
            TabListBuilder(this@MainActivity).invoke(this)
        }
        findViewById<ThemeRecyclerView>(R.id.recycler_view_tabs).itemAnimator?.moveDuration = 0
    }

    private fun setupHome() {
        findViewById<FloatingActionButton>(R.id.fab_quick_edit_exit).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<FunWallRecyclerView>(R.id.recycler_view).exitEditHomeQuickMode()
            }
        })
        // A saved banner URI is loaded with Glide. onActivityResult stores it under request code
        // 987.
        SharedPreferenceInstructionStorage.getInstance().bannerPath?.let {
            val bannerView = findViewById<ImageView>(R.id.iv_home_banner)
            Glide.with(bannerView.context).load(Uri.parse(it)).into(bannerView)
        }
        findViewById<ImageView>(R.id.iv_home_banner).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The picked image comes back under request code 987 (onActivityResult).
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 987)
            }
        })
        findViewById<FunWallRecyclerView>(R.id.recycler_view).onFunWallClickListener =
            HomeFunWallListener(this)

        // Fun-wall data is observed before the fetch starts, so the first result is not missed.
        viewModel.funWall.observe(this, Observer {
            findViewById<FunWallRecyclerView>(R.id.recycler_view).funWallAdapter.refresh(it)
        })
        viewModel.fetchFunWall()
    }

    /**
     * Text typed or handed in, as the address to load: a URL as it is (with http:// when it names no
     * scheme), anything else a search of it with the current engine.
     */
    private fun addressOf(text: String): String = when {
        text.isBlank() -> text
        !WebUrlLoader.isURL(text) -> SearchEngineManager.currentEngine().url + URLEncoder.encode(text.trim(), "UTF-8")
        Uri.parse(text.trim()).scheme == null -> "http://" + text.trim()
        else -> text.trim()
    }

    /**
     * Opens a new tab when none is shown. Otherwise it reuses the shown tab: clearHistory runs
     * first, and the load and showWeb are posted on the web view 100 ms later.
     */
    private fun toTab(text: String) {
        val url = addressOf(text)
        if (currentWebView == null) {
            tabsContainer.newTab(this, url)
        } else {
            clearHistory()
            currentWebView!!.postDelayed({
                currentWebView!!.loadUrl(url)
                showWeb()
            }, 100)
        }
    }

    /**
     * Makes the page visible and syncs the progress bar with its current value. It also updates
     * the bookmark state for the page URL and records that the user was last on a page.
     */
    private fun showWeb() {
        findViewById<ThemeFrameLayout>(R.id.layout_web_container).visibility = View.VISIBLE
        findViewById<ThemeView>(R.id.view_home_menu_bg).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress_web).apply {
            setWebProgressVisibility(progress)
        }
        menuSheetLayout.setAddBookmarkStatus(currentWebView?.url)
        SharedPreferenceBrowserStorage.getInstance().stayHomeLastTime = false
    }

    /**
     * Reverse of showWeb. The bookmark status gets an empty URL because no page is shown.
     */
    fun showHome() {
        findViewById<ThemeFrameLayout>(R.id.layout_web_container).visibility = View.GONE
        findViewById<ThemeView>(R.id.view_home_menu_bg).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progress_web).visibility = View.GONE
        menuSheetLayout.setAddBookmarkStatus("")
        hideWebCloseIcon()
        SharedPreferenceBrowserStorage.getInstance().stayHomeLastTime = true
    }

    /**
     * Prepares the shown tab for a fresh address entered from home. toTab always calls it, and
     * enterUrlOrWord calls it only when not browsing.
     */
    private fun clearHistory() {
        // no webView's history
        currentWebView?.clearBody()
        // but marked webView's history was cleared, in order to clear history after new url load started
        tabsContainer.get()?.needClearHistoryAfterLoadUrl = true
        // clear the title tv
        findViewById<ThemeTextView>(R.id.tv_web_title).text = null
    }

    /**
     * Called by TabsContainer when a tab becomes the shown one. It first closes the tab list.
     */
    override fun switch(tab: Tab) {
        if (findViewById<ConstraintLayout>(R.id.layout_tab_list).visibility == View.VISIBLE) {
            hideTabMenu()
        }
        if (findViewById<ThemeFrameLayout>(R.id.layout_web_container).childCount != 0) {
            // The tab is already in the container, so only the view needs changing: a tab with a
            // URL is revealed if home is showing.
            if (currentWebView == tab.webView) {
                //无需切换，「打开新标签」时，自动关闭 TabList 并 switch 到当前的 tab
                if (!isBrowsing()) {
                    if (!webViewUrl.isNullOrEmpty()) {
                        showWeb()
                    }
                }
                return
            }
        }
        // The old cover is refreshed, then the new index is stored and refreshed. The selected
        // flag comes from tabsContainer.showIndex, so showIndex must already point at the new tab
        // for the old cover to be deselected.
        updateTabCoverSelected(currentIndex)
        currentIndex = tab.tabCover.index
        updateTabCoverSelected(currentIndex)
        // Both branches resume the incoming web view and attach this listener. Only the outgoing
        // view, when there is one, has its hasTextSelected reset first.
        if (currentWebView != null) {
            currentWebView!!.hasTextSelected = false
            currentWebView = tab.webView
            tab.webView!!.onResume()
            tab.webListener = this@MainActivity
        } else {
            currentWebView = tab.webView
            tab.webView!!.onResume()
            tab.webListener = this@MainActivity
        }

        refreshTitleTextView(tab.tabCover.title)
        // The container holds only one web view at a time: the old one is removed before the new
        // one is added.
        findViewById<ThemeFrameLayout>(R.id.layout_web_container).removeAllViews()
        findViewById<ThemeFrameLayout>(R.id.layout_web_container).addView(currentWebView!!)
        setupWebCloseWhenSwitch(currentWebView!!)
        findViewById<ThemeRecyclerView>(R.id.recycler_view_tabs).scrollToPosition(currentIndex)
        // A tab with a URL shows its page; a fresh tab shows home.
        if (null != tab.webView && !tab.webView!!.url.isNullOrEmpty()) {
            showWeb()
        } else {
            showHome()
        }
    }

    /**
     * A bound row is updated directly. A row that is off screen gets notifyItemChanged, so the
     * binder applies the state when it is bound.
     */
    private fun updateTabCoverSelected(index: Int) {
        val viewHolder =
            findViewById<ThemeRecyclerView>(R.id.recycler_view_tabs).findViewHolderForAdapterPosition(
                index
            )
        if (viewHolder != null) {
            viewHolder.itemView.isSelected = tabsContainer.showIndex == index
        } else {
            adapterTabs.notifyItemChanged(index)
        }
    }

    /**
     * New covers go to the end of the list.
     */
    override fun addTab(tab: Tab) {
        adapterTabs.add(tab.tabCover)
        refreshTabCountTextView()
    }

    /**
     * Keeps currentIndex on the same cover. Example: when index 3 is shown and index 1 is removed,
     * currentIndex becomes 2. Removing the last tab drops the web view reference and shows home.
     */
    override fun removeTab(index: Int) {
        if (index < currentIndex) {
            currentIndex--
        }
        adapterTabs.remove(index)
        refreshTabCountTextView()
        if (tabsContainer.size() == 0) {
            currentWebView = null
            showHome()
        }
    }

    /**
     * Called once TabsContainer has restored or created its tabs. The launch intent is routed only
     * now, so its URLs and actions find tabs to use.
     */
    override fun inited() {
        currentIndex = tabsContainer.showIndex
        findViewById<ThemeRecyclerView>(R.id.recycler_view_tabs).scrollToPosition(currentIndex)
        dispatchIntent(intent)
    }

    override fun doUpdateVisitedHistory(
        view: WebView?,
        url: String?,
        isReload: Boolean
    ) {
    }

    /**
     * Bookmark state follows the URL that is starting to load.
     */
    override fun onPageStart(view: WebView, url: String?, favicon: Bitmap?) {
        menuSheetLayout.setAddBookmarkStatus(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) {
    }

    /**
     * Finished loads of background tabs are ignored. The title is updated only when it differs
     * from what the bar shows.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        if (view == null || view != currentWebView) return
        val title = findViewById<ThemeTextView>(R.id.tv_web_title)
        if (title.text != view.title) {
            updateTitle(currentIndex, view.title)
        }
    }

    /**
     * The title bar changes only for the shown tab, but the cover title is stored for any index. A
     * bound row is updated directly; an unbound row is rebound.
     */
    override fun updateTitle(index: Int, title: String?) {
        if (index == currentIndex) {
            refreshTitleTextView(title)
        }
        (adapterTabs.items[index] as TabCover).title = title
        val holder =
            findViewById<ThemeRecyclerView>(R.id.recycler_view_tabs).findViewHolderForAdapterPosition(
                index
            )
        if (holder != null) {
            val titleTextView =
                holder.itemView.findViewById<TextView>(R.id.tv_web_title)
            titleTextView.text = title
        } else {
            adapterTabs.notifyItemChanged(index)
        }
    }

    /**
     * Same pattern as updateTitle, for the tab's favicon.
     */
    override fun updateIcon(index: Int, icon: Bitmap?) {
        (adapterTabs.items[index] as TabCover).icon = icon
        val viewHolder =
            findViewById<ThemeRecyclerView>(R.id.recycler_view_tabs).findViewHolderForAdapterPosition(
                index
            )
        if (viewHolder != null) {
            val iconView = viewHolder.itemView.findViewById<ImageView>(R.id.iv_tab_icon)
            iconView.setImageBitmap(icon)
        } else {
            adapterTabs.notifyItemChanged(index)
        }
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {

        // At 10% or less, a slow-load check is scheduled for this view. At 100% the close icon is
        // hidden and the forward button shows forward or home, depending on forward history. These
        // steps run for background tabs as well, before the check below.
        if (newProgress <= 10) {
            showWebCloseWhenSlow(view)
        } else if (newProgress == 100) {
            hideWebCloseIcon()
            if (currentWebView != null && currentWebView!!.canGoForward()) {
                findViewById<ThemeImageView>(R.id.iv_web_forward).setImageResource(R.drawable.ic_forward)
            } else {
                findViewById<ThemeImageView>(R.id.iv_web_forward).setImageResource(R.drawable.ic_home)
            }
        }


        if (view != currentWebView) return //不处理后台标签页加载进度
        val progressBar = findViewById<ProgressBar>(R.id.progress_web)
        progressBar.progress = newProgress
        setWebProgressVisibility(newProgress)
    }

    /**
     * Example: 30 while the bar is GONE makes it visible; 30 while it is visible changes nothing;
     * 100 hides it.
     */
    private fun setWebProgressVisibility(newProgress: Int) {
        if (newProgress < 100 && findViewById<ProgressBar>(R.id.progress_web).visibility == View.GONE) {
            findViewById<ProgressBar>(R.id.progress_web).visibility = View.VISIBLE
        } else if (newProgress == 100) {
            findViewById<ProgressBar>(R.id.progress_web).visibility = View.GONE
        }
    }

    /**
     * Fullscreen custom views, such as page video, are handed to WebFullScreenHandler.
     */
    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        fullScreenHandler.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        fullScreenHandler.onHideCustomView()
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        fileChooser.onShowFileChooser(
            webView,
            filePathCallback,
            fileChooserParams
        )
    }

    /**
     * A null URL reaches the menu action as an empty string.
     */
    override fun onLongPress(url: String?, result: WebView.HitTestResult, e: MotionEvent) {
        WebLongPressMenu.show(
            window,
            url,
            result,
            e,
            LongPressMenuAction(this, url ?: "", e)
        )
    }


    /**
     * Back is consumed by the first matching state, in this order: guide, read mode, input panel,
     * tab list, menu sheet, page history, other open activities, then the double-press exit.
     */
    override fun onBackPressed() {
        when {
            xsGuide != null -> {
                xsGuide?.dismiss()
                xsGuide = null
            }
            ReadModeHandler.INSTANCE.inReading -> {
                // When other activities are counted, read mode also passes back to the default
                // handling before it exits.
                if (ActivityCount.getCount() > 1) {
                    super.onBackPressed()
                }
                ReadModeHandler.INSTANCE.exit()
            }
            isInputting() -> {
                supportFragmentManager.beginTransaction().hide(InputFragment.get(supportFragmentManager)!!).commit()
            }
            findViewById<ConstraintLayout>(R.id.layout_tab_list).visibility == View.VISIBLE -> {
                hideTabMenu()
            }
            menuSheetLayout.isExpanded() -> {
                menuSheetLayout.expand()
            }
            isBrowsing() -> {
                if (currentWebView != null && currentWebView!!.canGoBack()) {
                    currentWebView!!.goBack()
                } else {
                    // With no other activities, a page with no back history returns to home
                    // instead of leaving.
                    if (ActivityCount.getCount() > 1) {
                        super.onBackPressed()
                    } else {
                        showHome()
                    }
                }
            }
            ActivityCount.getCount() > 1 -> {
                super.onBackPressed()
            }
            else -> {
                // The first press, or any press more than 2000 ms after the last toast, shows the
                // toast and records the time. Example: presses at 0 and 1500 ms end the activity;
                // presses at 0 and 2500 ms show the toast twice.
                val now = System.currentTimeMillis()
                if ((now - preTime) > 2000) {
                    preTime = now
                    Toast.makeText(this, R.string.two_click_exit, Toast.LENGTH_SHORT).show()
                } else {
                    // super.finish is called because finish below is overridden and does not end
                    // the activity.
                    super.finish()
                }
            }

        }
    }


    /**
     * Only the shown web view is resumed here; background tabs are resumed when switch brings them
     * in.
     */
    override fun onResume() {
        super.onResume()
        if (currentWebView != null) {
            currentWebView!!.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (currentWebView != null) {
            currentWebView!!.onPause()
        }
    }


    /**
     * Releases fullscreen state and all tabs, and unregisters the download receiver registered in
     * onCreate.
     */
    override fun onDestroy() {
        fullScreenHandler.destroy()
        tabsContainer.destroy()
        super.onDestroy()
        unregisterReceiver(downloadReceiver)
    }

    /**
     * Calls that reach finish move the whole task to the background with a fade, and the activity
     * keeps running. Only super.finish in onBackPressed really ends it.
     */
    override fun finish() {
        moveTaskToBack(false)
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
    }

    /**
     * The home bar and the web bar show the same count.
     */
    private fun refreshTabCountTextView() {
        val tabCount = tabsContainer.size().toString()
        findViewById<ThemeTextView>(R.id.tv_home_tab_count).text = tabCount
        findViewById<ThemeTextView>(R.id.tv_web_tab_count).text = tabCount
    }

    private fun refreshTitleTextView(title: String?) {
        findViewById<ThemeTextView>(R.id.tv_web_title).text = title
    }

    /**
     * Callback from InputFragment. Unlike toTab it loads at once with no delay, and it clears
     * history only when coming from home, so typing while on a page keeps that page's back
     * history.
     */
    override fun enterUrlOrWord(keyword: String) {
        val url = addressOf(keyword)
        if (currentWebView == null) {
            tabsContainer.newTab(this, url)
        } else {
            val isBrowsing = isBrowsing()
            if (!isBrowsing) {
                clearHistory()
            }
            currentWebView!!.loadUrl(url)
            if (!isBrowsing) {
                showWeb()
            }
        }
    }

    override fun getSearchText(): String? {
        // The input panel is prefilled with the page URL only while a page is shown.
        return if (findViewById<ThemeFrameLayout>(R.id.layout_web_container) != null && isBrowsing()) {
            webViewUrl
        } else {
            null
        }
    }

    override fun onInputHide() {}

    /**
     * An empty list when no tab is shown.
     */
    val currentSniffAudio: List<String>
        get() = currentWebView?.sniffAudioList ?: ArrayList()

    /**
     * A page counts as shown only when the container holds a web view and is visible. A loaded tab
     * behind the home screen does not count.
     */
    fun isBrowsing(): Boolean {
        return findViewById<ThemeFrameLayout>(R.id.layout_web_container).childCount != 0 &&
                findViewById<ThemeFrameLayout>(R.id.layout_web_container).visibility == View.VISIBLE
    }

    /**
     * show 网址/搜索输入
     */
    fun showInput() {
        // Prefill is the page URL while browsing and null from home.
        InputFragment.show(supportFragmentManager, if (isBrowsing()) webViewUrl else null)
    }

    private fun isInputting(): Boolean {
        val inputFragment = InputFragment.get(supportFragmentManager)
        return inputFragment != null && inputFragment.isVisible
    }

    private val webViewUrl: String?
        get() = currentWebView?.url

    /**
     * Each action branch returns. Any other action falls through, and the intent's data and its
     * "act" extra are both handled, in that order.
     */
    private fun dispatchIntent(intent: Intent?) {
        intent ?: return
        when (intent.action) {
            // A web-search query is passed to Floo as the navigation target.
            Intent.ACTION_WEB_SEARCH -> {
                val query = intent.getStringExtra(SearchManager.QUERY)
                if (!query.isNullOrEmpty()) {
                    Floo.navigation(this, query).start()
                }
                return
            }
            Intent.ACTION_SEND -> {
                // Shared text goes to ScanResultActivity under an extra keyed by the
                // R.string.share text.
                intent.getStringExtra(Intent.EXTRA_TEXT)
                    ?.let {
                        Intent(this, ScanResultActivity::class.java).apply {
                            putExtra(getString(R.string.share), it)
                            startActivity(this)
                        }
                    }
                return
            }
            ACTION_START_FROM_OTHER_ACTIVITY -> {
                val urlFilledFromOutside = intent.getStringExtra(EXTRA_OPEN_URL)
                if (!urlFilledFromOutside.isNullOrEmpty()) {
                    enterUrlOrWord(urlFilledFromOutside)
                }
                return
            }
            ACTION_OPEN_TAB -> {
                tabsContainer.newTab(this)
                return
            }
            ACTION_OPEN_PRIVATE_TAB -> {
                tabsContainer.newTab(this, null, true)
                return
            }
            else -> {
                // no action, go on this function
            }
        }
        intent.data?.let {
            when (it.scheme) {
                "fbrowser" -> {
                    // The opaque form (fbrowser:open?web=…) has no parsed query: read as fbrowser://open?web=…
                    (if (it.isOpaque) Uri.parse("fbrowser://" + it.encodedSchemeSpecificPart) else it).getQueryParameter("web")?.let { url ->
                        toTab(url)
                    }
                }
                else -> {
                    toTab(it.toString())
                }
            }
        }

        // Extra-driven commands. A download needs a value that isURL accepts; otherwise a toast is
        // shown. A deeplink URL is handed to Floo.
        when (intent.getStringExtra("act") ?: "") {
            "download" -> {
                val url = intent.getStringExtra("url")
                if (WebUrlLoader.isURL(url)) {
                    DownloadHelper.download(
                        this,
                        url,
                        intent.getStringExtra("name"),
                        contentDisposition = null,
                        mimetype = intent.getStringExtra("mimetype")
                    )
                } else {
                    Toast.makeText(
                        this,
                        R.string.title_please_enable_download_manager,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            "deeplink" -> {
                val url = intent.getStringExtra("url")
                if (url != null) {
                    Floo.navigation(this, url).start()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The file chooser consumes its own results first; anything it handles stops here.
        if (fileChooser.onActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Banner pick from setupHome. A multi-select list extra "extra_images" is used when
            // present, otherwise the single data URI, and only the first image is used.
            987 -> {
                if (data != null) {
                    (data.getParcelableArrayListExtra<Uri>("extra_images") ?: data.data?.let { arrayListOf(it) })?.let {
                        if (it.isNotEmpty()) {
                            // Kept readable after a restart, when the banner is loaded again.
                            runCatching { contentResolver.takePersistableUriPermission(it[0], Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                            SharedPreferenceInstructionStorage.getInstance()
                                .bannerPath = it[0].toString()
                            val bannerView = findViewById<ImageView>(R.id.iv_home_banner)
                            Glide.with(bannerView.context).load(it[0]).into(bannerView)
                        }
                    }
                }
            }

        }
        when (requestCode) {
            // Scans in URL form open in a tab; any other scan result is shown in
            // ScanResultActivity.
            REQUEST_CODE_SCAN_ONE -> {
                val obj: HmsScan? = data?.getParcelableExtra<HmsScan>(RESULT)
                if (obj != null) {
                    if (HmsScan.URL_FORM == obj.scanTypeForm) {
                        toTab(obj.originalValue)
                    } else {
                        Intent(
                            this@MainActivity,
                            ScanResultActivity::class.java
                        ).run {
                            putExtra(RESULT, obj)
                            startActivity(this)
                        }
                    }
                }
            }
        }

    }

    /**
     * Shows the read-mode guide at most once per calendar day and at most three times in all. The
     * date is compared as a "yyyy-MM-dd" string. Example: with a count of 1 and today's date
     * stored, it stays hidden until tomorrow; with a count of 3 it never shows again.
     */
    private fun showXsGuideView() {
        val sharedPreferenceInstructionStorage = SharedPreferenceInstructionStorage.getInstance()
        val simpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val time = TimeHelper.getNowString(simpleDateFormat)
        if (sharedPreferenceInstructionStorage.enterReadModeTipsCount < 3 &&
            sharedPreferenceInstructionStorage.enterReadModeTipsTime != time
        ) {
            xsGuide = NoviceGuide.Builder(this)
                .focusView(findViewById<ThemeImageView>(R.id.iv_read_mode))
                .setRadius(1000f)
                .setRelyActivity(this)
                .setLayout(R.layout.layout_xs_guide, XsGuideInflate(this))
                .build()

            xsGuide?.show()

            sharedPreferenceInstructionStorage.let {
                it.enterReadModeTipsCount += 1
                it.enterReadModeTipsTime = time
            }
        }
    }

    /**
     * Runs on every currentWebView assignment and on read-mode events for the shown tab. A capable
     * page may enter read mode at once when canAutoEnter allows its URL. The icon is then shown
     * with a short shake, and the guide may follow.
     */
    private fun setupReadModeStatus() {
        if (currentWebView != null && currentWebView!!.canReadMode) {
            if (ReadModeHandler.INSTANCE.canAutoEnter(currentWebView!!.url)) {
                ReadModeHandler.INSTANCE.enter(findViewById(R.id.layout_root), currentWebView!!)
            }
            findViewById<ThemeImageView>(R.id.iv_read_mode).visibility = View.VISIBLE
            findViewById<ThemeImageView>(R.id.iv_read_mode).clearAnimation()

            // Translation and rotation run together through the keyframes -0.5, 0, 0.5, 0 for 800
            // ms. CycleInterpolator(2f) makes the motion swing back and forth twice.
            AnimatorSet().apply {
                ObjectAnimator.ofFloat(
                    findViewById<ThemeImageView>(R.id.iv_read_mode),
                    "translationX",
                    -0.5f,
                    0f,
                    0.5f,
                    0f
                ).let {
                    play(it).with(
                        ObjectAnimator.ofFloat(
                            findViewById<ThemeImageView>(R.id.iv_read_mode), "rotation",
                            -0.5f,
                            0f,
                            0.5f,
                            0f
                        )
                    )

                }
                duration = 800
                interpolator = CycleInterpolator(2f)
                start()
            }.also {
                showXsGuideView()
            }
        } else {
            // Pages without read mode hide the icon and dismiss any open guide.
            findViewById<ThemeImageView>(R.id.iv_read_mode).visibility = View.GONE
            xsGuide?.dismiss()
            xsGuide = null
        }
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        mode ?: return
        // Items in the text-selection menu are matched by their visible titles against fixed
        // strings. The search and open items get this activity's listener, and the copy item's id
        // is stored.
        mode.menu.run {
            for (i in 0 until size()) {
                getItem(i).run {
                    when {
                        title.contains("网页搜索") || title.contains("网页打开") -> {
                            setOnMenuItemClickListener(ActionModeMenuItemListener(this@MainActivity, mode))
                        }
                        title == "复制" -> {
                            copyActionMenuId = itemId
                        }
                        else -> {}
                    }
                }
            }
        }
        super.onActionModeStarted(mode)
    }

    /**
     * After 1200 ms the close icon appears only if this view is still the shown one and still
     * loading. A page that finishes within 1200 ms never shows it.
     */
    private fun showWebCloseWhenSlow(view: WebView) {
        view.postDelayed({
            if (view == currentWebView && view.progress < 100) {
                showWebCloseIcon()
            }
        }, 1200L)
    }

    /**
     * The close icon takes the forward button's place. INVISIBLE keeps the forward button's space
     * in the layout.
     */
    private fun showWebCloseIcon() {
        findViewById<ThemeImageView>(R.id.iv_web_close).visibility = View.VISIBLE
        findViewById<ThemeImageView>(R.id.iv_web_forward).visibility = View.INVISIBLE
    }

    private fun hideWebCloseIcon() {
        findViewById<ThemeImageView>(R.id.iv_web_close).visibility = View.GONE
        findViewById<ThemeImageView>(R.id.iv_web_forward).visibility = View.VISIBLE
    }

    /**
     * A tab switched in mid-load (progress 1 to 99) gets the close icon; a tab at 0 or 100 gets
     * the forward button.
     */
    private fun setupWebCloseWhenSwitch(webView: WebView) {
        if (webView.progress != 100 && webView.progress != 0) {
            showWebCloseIcon()
        } else {
            hideWebCloseIcon()
        }
    }

}
