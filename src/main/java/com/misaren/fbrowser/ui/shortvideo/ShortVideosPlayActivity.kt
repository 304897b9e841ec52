/*
 * Plays a swipeable list of short videos in a ViewPager2, with one full-screen WebView page per
 * item. The list comes from either ShortVideo extras or FunWallItem extras converted to
 * ShortVideo. The adapter is attached only after the pager's first layout, so pages can take the
 * pager's height. On each page change the activity pauses the old page and plays the new one by
 * posting JavaScript, then calls requestWhenPlay, which asks the view model once per id for full
 * versions, view counting, the next page and record saving. The view model's LiveData results flow
 * back through observers that update the visible holder or the adapter's list.
 */
package com.misaren.fbrowser.ui.shortvideo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.get
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.github.florent37.application.provider.ActivityProvider
import com.github.nukc.recycleradapter.dsl.setup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.misaren.eventbus.receiveEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.data.model.FunWallItem
import com.misaren.fbrowser.data.model.ShortVideo
import com.misaren.fbrowser.data.model.ShortVideoFull
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.ui.web.WebViewActivity
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.SystemBarHelper
import com.misaren.fbrowser.view.theme.NightModeColorUtils
import com.misaren.fbrowser.web.FckWebView
import com.misaren.fbrowser.web.download.WebDownloadListener
import com.misaren.fbrowser.web.js.FvideoJavascriptInterface

import java.lang.ref.WeakReference

class ShortVideosPlayActivity : BaseActivity() {

    companion object {
        private const val EXTRA_VIDEOS = "extra_videos"
        private const val EXTRA_FUN_ITEMS = "extra_fun_items"
        private const val EXTRA_POSITION = "extra_position"

        fun start(context: Context, videos: ArrayList<ShortVideo>, position: Int) {
            val intent = Intent(context, ShortVideosPlayActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_VIDEOS, videos)
            intent.putExtra(EXTRA_POSITION, position)
            context.startActivity(intent)
        }

        fun start(context: Context, funWall: FunWall, position: Int) {
            val intent = Intent(context, ShortVideosPlayActivity::class.java)
            // The items list is cast, not copied, so at runtime it must already be an ArrayList
            // for the extra to be written.
            intent.putParcelableArrayListExtra(EXTRA_FUN_ITEMS, funWall.items as ArrayList<FunWallItem?>)
            intent.putExtra(EXTRA_POSITION, position)
            context.startActivity(intent)
        }

        /**
         * Event name received in onCreate; its ShortVideoPageItem payload carries the reporting
         * page's position and WebView.
         */
        const val EVENT_HAS_VIDEO = "event_has_video"
    }

    private val viewModel by viewModels<ShortVideosPlayViewModel>()

    /**
     * Stays null until the first global layout creates it, so every use goes through a safe call.
     */
    var adapter: ShortVideoAdapter? = null
    /**
     * Index of the page currently treated as playing; onPageSelected reads it as the previous page
     * before overwriting it.
     */
    var prePosition = 0
    /**
     * Video ids already handled by requestWhenPlay, so each id triggers its requests at most once
     * per activity instance, even if several items share an id.
     */
    private val requested = HashSet<Int>()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_videos_play)
        SystemBarHelper.immersiveStatusBar(this, 0f)
        NightModeColorUtils.setStatusBarDarkMode(window, false)
        val topView: View = findViewById(R.id.view_top)
        SystemBarHelper.setHeightAndPadding(this, topView)

        findViewById<View>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<View>(R.id.iv_fallback).setOnClickListener {
            WebViewActivity.start(
                this, "https://feedback.example/fk.aspx?appid=13&verid=17&type=0")
        }

        // EXTRA_VIDEOS wins. Otherwise each fun item maps to a ShortVideo with a null id becoming
        // 0, a null title becoming "", two empty strings and an empty list. If neither extra is
        // present, the pager gets an empty list.
        val videos: ArrayList<ShortVideo> = intent.getParcelableArrayListExtra(EXTRA_VIDEOS)
            ?: intent.getParcelableArrayListExtra<FunWallItem>(EXTRA_FUN_ITEMS)?.mapTo(ArrayList()) {
                ShortVideo(it.id ?: 0, it.title ?: "", it.url, "", "", it.image, arrayListOf())
            } ?: arrayListOf()
        prePosition = intent.getIntExtra(EXTRA_POSITION, 0)

        val viewPager: ViewPager2 = findViewById(R.id.view_pager)
        // The listener removes itself first so it runs once; by then the pager has a height, which
        // onCreateViewHolder uses to size each WebView.
        viewPager.viewTreeObserver.addOnGlobalLayoutListener(object:
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<ViewPager2>(R.id.view_pager).viewTreeObserver.
                removeOnGlobalLayoutListener(this)

                adapter = ShortVideoAdapter(videos)
                findViewById<ViewPager2>(R.id.view_pager).adapter = adapter
                findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(prePosition, false)

                // Only a nonzero starting position is requested directly here; later pages are
                // requested from onPageSelected.
                if (prePosition != 0) requestWhenPlay(prePosition)

                findViewById<ViewPager2>(R.id.view_pager)
                    .registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
                        override fun onPageSelected(position:Int) {
                            // Pause runs before prePosition is overwritten because it looks up the
                            // old page's holder; if that page is no longer bound, getWebView
                            // returns null and nothing is sent.
                            pause(prePosition)
                            prePosition = position
                            play(prePosition)
                            requestWhenPlay(position)
                        }
                })
            }
        })

        // Each result carries a position and its full versions. If that page is bound, its data is
        // updated in place, which is also the adapter's list entry because onBindViewHolder stores
        // that same object; the button is only ever shown here, never hidden. If the page is not
        // bound, refreshFulls stores the list and rebinds it.
        viewModel.fulls.observe(this) {
            val viewPager: ViewPager2 = findViewById(R.id.view_pager)
            // ViewPager2 hosts its pages in a RecyclerView as its first child; getWebView relies
            // on the same lookup.
            val rv: RecyclerView = viewPager[0] as RecyclerView
            val vh = rv.findViewHolderForAdapterPosition(it.position)
            if (vh is ShortVideoHolder) {
                vh.data?.fulls = it.fulls
                if (it.fulls.isNotEmpty()) {
                    vh.btn.isVisible = true
                }
            } else {
                adapter?.refreshFulls(it.position, it.fulls)
            }
        }

        // A page reporting a video starts playing only if it is the current item, so pages loading
        // off-screen stay paused.
        receiveEvent<ShortVideoPageItem>(EVENT_HAS_VIDEO) {
            val viewPager: ViewPager2 = findViewById(R.id.view_pager)
            if (it.position == viewPager.currentItem) {
                it.webView.postJavascript("play_current_video()", null)
            }
        }

        viewModel.items.observe(this) {
            // Next-page results are appended to the end of the list.
            adapter?.addAll(it)
        }
    }

    internal fun play(position: Int) {
        getWebView(position)?.postJavascript("play_current_video()", null)
    }

    internal fun pause(position: Int) {
        getWebView(position)?.postJavascript("pause_current_video()", null)
    }

    /**
     * Returns null when no holder is bound at that position, for example after it was recycled or
     * before the first layout.
     */
    private fun getWebView(position: Int): FckWebView? {
        val viewPager: ViewPager2 = findViewById(R.id.view_pager)
        val rv: RecyclerView = viewPager[0] as RecyclerView
        val vh = rv.findViewHolderForAdapterPosition(position)
        if (vh is ShortVideoHolder) {
            return vh.webView
        }

        return null
    }

    /**
     * Walks from the pager to its RecyclerView, then to each page FrameLayout and its WebView
     * children, destroying each WebView before super.onDestroy. Only pages attached at that moment
     * are reached.
     */
    override fun onDestroy() {
        val viewPager: ViewPager2 = findViewById(R.id.view_pager)
        viewPager.children.forEach {
            if (it is ViewGroup) {
                it.children.forEach { child ->
                    if (child is ViewGroup) {
                        child.children.forEach { web ->
                            if (web is WebView) {
                                web.destroy()
                            }
                        }
                    }
                }
            }
        }
        super.onDestroy()
    }

    internal fun requestWhenPlay(position: Int) {
        val viewPager: ViewPager2 = findViewById(R.id.view_pager)
        // The position must be within the adapter's list, since getItem indexes it directly.
        val data = (viewPager.adapter as ShortVideoAdapter).getItem(position)
        if (!requested.contains(data.id)) {
            requested.add(data.id)

            // Full versions are fetched only when the item has none yet. View counting and record
            // saving run on every first visit to an id.
            if (data.fulls.isNullOrEmpty()) {
                viewModel.getFullItems(data.id, position)
            }

            viewModel.views(data.id)
            // 加载下一页
            if (position >= viewPager.adapter!!.itemCount - 5) {
                // getItemId returns the video id, so loadNext receives the id of the last loaded
                // item. For example, with 20 items, reaching position 15 or later passes the id of
                // item 19.
                viewModel.loadNext(viewPager.adapter!!.getItemId(viewPager.adapter!!.itemCount - 1).toInt())
            }

            // 保存记录
            viewModel.saveRecord(data)
        }
    }

    /**
     * Owns the mutable ArrayList built in onCreate; addAll and refreshFulls change it in place and
     * notify the pager.
     */
    class ShortVideoAdapter(private val videos: ArrayList<ShortVideo>) :
        RecyclerView.Adapter<ShortVideoHolder>() {
        /**
         * The script is read from assets once per adapter and handed to every holder, which
         * injects it after each history update.
         */
        private val jsVideo = ContextHolder.context.assets.open("video.min.js").bufferedReader().use {
            it.readText()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortVideoHolder {
            val layout = FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            val webView = FckWebView(parent.context).apply {
                // Uses the pager's measured height when known, otherwise MATCH_PARENT. Views added
                // later draw on top, so the spinner and the bottom button overlay the page.
                layout.addView(this, ViewGroup.LayoutParams.MATCH_PARENT,
                    if (parent.height == 0) ViewGroup.LayoutParams.MATCH_PARENT else parent.height)
            }
            val progressBar = ProgressBar(parent.context).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                }
                layout.addView(this)
            }
            val btn = Button(parent.context).apply {
                this.setText(R.string.view_full_version)
                this.setTextColor(Color.WHITE)
                ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(ContextCompat.getColor(parent.context, R.color.colorPrimary)))
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                    setMargins(0, 0, 0, 8f.dp.toInt())
                }
                layout.addView(this)
            }

            return ShortVideoHolder(layout, webView, progressBar, btn, jsVideo)
        }

        override fun getItemCount(): Int = videos.size
        /**
         * Returns the video id; requestWhenPlay uses it to find the last item's id for paging.
         */
        override fun getItemId(position: Int): Long = videos[position].id.toLong()
        fun getItem(position: Int): ShortVideo = videos[position]
        override fun onBindViewHolder(holder: ShortVideoHolder, position: Int) {
            // Holders are reused across positions, so the fvideo interface is replaced on each
            // bind to carry this holder's current position.
            holder.webView.removeJavascriptInterface("fvideo")
            holder.webView.addJavascriptInterface(FvideoJavascriptInterface(holder.webView, holder.adapterPosition), "fvideo")
            val item = videos[position]
            holder.data = item
            // Every bind loads the URL again, so the notifyItemChanged from refreshFulls also
            // reloads that page.
            holder.webView.loadUrl(item.url)
            if (item.fulls.isNullOrEmpty()) holder.btn.isGone = true
            else holder.btn.isVisible = true
        }

        fun refreshFulls(position: Int, fulls: List<ShortVideoFull>) {
            videos[position].fulls = fulls
            notifyItemChanged(position)
        }

        /**
         * The inserted range starts at the old size. For example, 20 existing items plus 10 new
         * ones notifies positions 20 through 29.
         */
        fun addAll(items: List<ShortVideo>) {
            val start = videos.size
            videos.addAll(items)
            notifyItemRangeInserted(start, items.size)
        }
    }

    class ShortVideoHolder(itemView: View, val webView: FckWebView, val progressBar: ProgressBar, val btn: Button, val jsVideo: String) : RecyclerView.ViewHolder(itemView) {

        var data: ShortVideo? = null

        init {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Lets playback start from posted JavaScript without a user tap; the setting is
                // only applied on API 17 and later.
                this.webView.settings.mediaPlaybackRequiresUserGesture = false
            }

            btn.setOnClickListener {
                data?.fulls?.let {
                    showDialog(it)
                }
            }

            // The download listener is tied to whichever activity is current when the holder is
            // created; if there is none, no listener is set.
            val activity = ActivityProvider.getCurrentActivity()
            if (activity != null) {
                this.webView.setDownloadListener(WebDownloadListener(WeakReference(activity), this.webView))
            }

            this.webView.webChromeClient = object: WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // Only the values 0 and 100 change the spinner; values in between leave it as
                    // it is.
                    if (newProgress == 0) {
                        progressBar.isVisible = true
                    } else if (newProgress == 100) {
                        progressBar.isGone = true
                    }
                }

                override fun getDefaultVideoPoster(): Bitmap? {
                    // Falls back to a bundled poster when the WebView supplies none.
                    return super.getDefaultVideoPoster() ?: BitmapFactory.decodeResource(
                        webView.resources, R.drawable.video_poster
                    )
                }
            }
            this.webView.webViewClient = object: WebViewClient() {
                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                    // Injects the video script again after every navigation recorded in history,
                    // so each newly loaded page gets it.
                    this@ShortVideoHolder.webView.postJavascript(jsVideo, null)
                }

                @SuppressLint("NewApi")
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    Log.i("short", "shouldOverrideUrlLoading, ${url}")
                    // holdScheme's result is returned to the WebView, where true means the WebView
                    // does not load the URL itself.
                    return this@ShortVideoHolder.webView.holdScheme(url)
                }

            }
        }

        /**
         * Shows a bottom sheet listing the full versions. Tapping a row opens its URL in
         * WebViewActivity, with a slide animation when the context is an Activity.
         */
        private fun showDialog(fulls: List<ShortVideoFull>) {
            val view = LayoutInflater.from(itemView.context)
                .inflate(R.layout.dialog_bottom_sheet_full_version, null)
            view.findViewById<RecyclerView>(R.id.recycler_view)
                .setup(LinearLayoutManager(view.context)) {
                    renderItem<ShortVideoFull> {
                        res(R.layout.item_dialog_full_version) {
                            itemView.setOnClickListener { v ->
                                with(v.context) {
                                    WebViewActivity.start(this, data.url)
                                    if (this is Activity) {
                                        this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
                                    }
                                }
                            }
                        }

                        bind {
                            containerView.findViewById<TextView>(R.id.tv_name).text = data.title
                            // A non-null icon is loaded circle-cropped, with the default cover
                            // shown on error; a null icon shows the default cover directly.
                            if (data.icon != null) {
                                val iconView = containerView.findViewById<ImageView>(R.id.iv_icon)
                                Glide.with(iconView.context)
                                    .load(data.icon!!)
                                    .error(R.drawable.default_cover)
                                    .transform(CircleCrop())
                                    .into(iconView)
                            } else {
                                containerView.findViewById<ImageView>(R.id.iv_icon).setImageResource(R.drawable.default_cover)
                            }
                            // Rows are recycled, so the mark and description set visibility in
                            // both branches rather than only hiding them.
                            if (data.mark.isNullOrEmpty()) {
                                containerView.findViewById<TextView>(R.id.tv_mark).isGone = true
                            } else {
                                containerView.findViewById<TextView>(R.id.tv_mark).isVisible = true
                                containerView.findViewById<TextView>(R.id.tv_mark).text = data.mark
                            }
                            if (data.description.isNullOrEmpty()) {
                                containerView.findViewById<TextView>(R.id.tv_description).isGone = true
                            } else {
                                containerView.findViewById<TextView>(R.id.tv_description).isVisible = true
                                containerView.findViewById<TextView>(R.id.tv_description).text = data.description
                            }
                        }
                    }
                }.refresh(fulls)
            val dialog = BottomSheetDialog(itemView.context)
            dialog.setContentView(view)
            dialog.show()
        }
    }
}
