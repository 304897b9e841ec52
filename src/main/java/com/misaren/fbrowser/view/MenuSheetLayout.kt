/*
 * A coordinator layout that hosts a bottom-sheet browser menu. It has a four-column grid of main
 * options, a second grid of page tools that can replace it, and a header row of home, shut-down,
 * settings, share and account controls. Each tap first flips the option's own toggle state, then
 * offers it to onMenuSheetItemClickListener. Only if that returns false does the sheet handle it
 * locally, by opening a screen, swapping grids or writing a setting to
 * SharedPreferenceBrowserStorage. expand() toggles the sheet open or closed; opening records the
 * current page url and asks the bookmark table, in a main-dispatcher coroutine, whether that page
 * is saved. Toggle states are read from storage once, when the view is built.
 */
package com.misaren.fbrowser.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.ViewHolderDsl
import com.github.nukc.recycleradapter.dsl.setup
import com.misaren.fbrowser.R
import com.misaren.fbrowser.aspect.OnEventReport
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.MenuOption
import com.misaren.fbrowser.data.model.User
import com.misaren.fbrowser.data.model.WebUserAgent
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.ui.bookmark.WebsiteActivity
import com.misaren.fbrowser.ui.download.DownloadActivity
import com.misaren.fbrowser.ui.setting.SettingsActivity
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.view.theme.NightModeColorUtils
import com.misaren.fbrowser.view.theme.ThemeConstraintLayout
import com.misaren.fbrowser.view.theme.ThemeImageView
import com.misaren.fbrowser.view.theme.ThemeTextView
import com.misaren.fbrowser.view.theme.ThemeView
import com.misaren.fbrowser.web.FckWebView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MenuSheetLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CoordinatorLayout(context, attrs, defStyleAttr) {

    /**
     * Lazy so the lookup of R.id.bottom_sheet runs only after init has inflated the layout; its
     * first use is addBottomSheetCallback in init.
     */
    private val bottomSheetBehavior by lazy { BottomSheetBehavior.from(findViewById<ThemeConstraintLayout>(R.id.bottom_sheet)) }
    /**
     * Called with the tapped option's string resource and its selected state after the toggle
     * flip. Returning true means the host handled it, so local handling is skipped and the sheet
     * closes after 20 ms. The header home and shut-down buttons call it with false and ignore the
     * result.
     */
    var onMenuSheetItemClickListener: ((Int, Boolean) -> Boolean)? = null

    var onLoginClick: (() -> Unit)? = null
    /**
     * Url of the page the sheet was last opened for. When it is null or empty, share falls back to
     * a fixed link and the add-bookmark item just closes the sheet. setAddBookmarkStatus also
     * compares against it to skip repeat queries.
     */
    private var url: String? = null
    private val storage by lazy { SharedPreferenceBrowserStorage(ContextHolder.context) }

    /**
     * A supervisor job, so one failed bookmark query does not cancel the scope. It is cancelled on
     * detach, after which coroutines launched in scope no longer run.
     */
    private val jobs = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + jobs)

    /**
     * The desktop-mode option compares against entry 3, so defaults must return at least four
     * agents or building the tools list throws.
     */
    val userAgents: List<WebUserAgent> by lazy { WebUserAgent.defaults(context) }

    /**
     * Eight options, filling two rows of the four-column grid. Order matters: setAddBookmarkStatus
     * addresses the add-bookmark toggle as index 4. Toggle values are read from storage during
     * construction, before init runs, which needs storage declared above this list.
     */
    private val data = arrayListOf(
        MenuOption("menu_bookmark", R.drawable.ic_star_bookmark, R.string.bookmark),
        MenuOption("menu_history", R.drawable.ic_history, R.string.history),
        MenuOption("menu_download", R.drawable.ic_download, R.string.download),
        MenuOption("menu_refresh", R.drawable.ic_refresh, R.string.refresh),
        MenuOption("menu_star", R.drawable.ic_star_add, R.string.add_bookmark, true, R.string.added),
        MenuOption(
            "menu_incognito",
            R.drawable.ic_incognito,
            R.string.incognito,
            true,
            -1,
            storage.globalIncognito
        ),
        MenuOption(
            "menu_moon",
            R.drawable.ic_moon,
            R.string.moon_mode,
            true,
            -1,
            when {
                // Moon mode starts from the system's dark theme when the theme follows the system,
                // and otherwise from the stored night-mode flag.
                storage.themeFollowSystem -> {
                    NightModeColorUtils.isDarkTheme(ContextHolder.context)
                }
                else -> {
                    storage.nightMode
                }
            }
        ),
        MenuOption("menu_tool", R.drawable.ic_tool, R.string.toolbox)
    )

    /**
     * A mixed list of seven MenuOption tools followed by the "back" string, which the tools
     * adapter renders with its own layout through a String view type. The JavaScript option starts
     * selected when JavaScript is disabled, since the option reads as "disable".
     */
    private val tools = arrayListOf(
        MenuOption(
            "menu_page_search",
            R.drawable.ic_page_search,
            R.string.page_search
        ),
        MenuOption(
            "menu_user_agent",
            R.drawable.ic_ua,
            R.string.ua_setting
        ),
        MenuOption(
            "menu_disable_javascript", R.drawable.ic_java_script,
            R.string.disable_js, true,
            -1,
            !storage.javaScriptEnabled
        ),
        MenuOption(
            "menu_block_image",
            R.drawable.ic_block_image,
            R.string.block_image_mode,
            true,
            -1,
            storage.blockNetworkImage
        ),
        MenuOption(
            "menu_source_code",
            R.drawable.ic_code,
            R.string.page_source_code
        ),
        MenuOption(
            "menu_translate",
            R.drawable.ic_translate,
            R.string.page_translate,
            true,
            -1,
            storage.translateEnabled
        ),
        MenuOption(
            "menu_desktop_mode",
            R.drawable.ic_desktop_mode,
            R.string.desktop_mode,
            true,
            -1,
            storage.userAgent == userAgents[3].ua
        ),
        "back"

    )

    init {
        LayoutInflater.from(
            context
        ).inflate(R.layout.layout_menu_sheet, this, true)
        // Taps on both the handle area and the dim background go through expand(), so they open a
        // hidden sheet and close an open one.
        findViewById<ThemeView>(R.id.clickable)
            .setOnClickListener { expand() }
        findViewById<ThemeView>(R.id.view_sheet_background)
            .setOnClickListener { expand() }
        findViewById<ThemeImageView>(R.id.iv_menu_home)
            .setOnClickListener(object : View.OnClickListener {
                @OnEventReport(id = "menu_bottom_go_home")
                override fun onClick(v: View) {
                    // expand() toggles, so this closes the sheet when it is open before the host
                    // navigates home.
                    expand()
                    onMenuSheetItemClickListener?.invoke(R.string.go_home, false)
                }
            })
        findViewById<ThemeImageView>(R.id.iv_menu_shut_down)
            .setOnClickListener(object : View.OnClickListener {
                @OnEventReport(id = "menu_bottom_shut_down")
                override fun onClick(v: View) {
                    // Unlike the other header buttons, this one leaves the sheet state as it is.
                    onMenuSheetItemClickListener?.invoke(R.string.shut_down, false)
                }
            })
        findViewById<ThemeImageView>(R.id.iv_menu_setting)
            .setOnClickListener(object : View.OnClickListener {
                @OnEventReport(id = "menu_setting")
                override fun onClick(v: View) {
                    expand()
                    context.startActivity(Intent(context, SettingsActivity::class.java))
                }
            })
        findViewById<ThemeImageView>(R.id.iv_menu_share)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    expand()
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    if (url.isNullOrEmpty()) {
                        // no page open: share the app's store page instead
                        intent.putExtra(
                            Intent.EXTRA_TEXT,
                            "https://sj.qq.com/myapp/detail.htm?apkName=" + context.packageName
                        )
                    } else {
                        intent.putExtra(Intent.EXTRA_TEXT, url)
                    }
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(
                        Intent.createChooser(
                            intent,
                            context.getString(R.string.app_name)
                        )
                    )
                }
            })
        val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only settled states change the arrow: 0° when expanded, and 180° when collapsed
                // or hidden. Dragging and settling states return early.
                val animRotX = when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        0f
                    }
                    BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN -> {
                        180f
                    }
                    else -> return
                }
                findViewById<ThemeImageView>(R.id.iv_menu_expand).animate()
                    .rotationX(animRotX).start()
                // Covers a sheet closed by swipe, where expand() did not run and the dim
                // background would otherwise stay visible.
                if (animRotX == 180f && findViewById<View>(R.id.view_sheet_background).visibility == View.VISIBLE) {
                    findViewById<View>(R.id.view_sheet_background).visibility = View.GONE
                }
            }
        }
        bottomSheetBehavior.addBottomSheetCallback(sheetCallback)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        // Main grid with a single view type. Each holder's click reads the item bound to it at tap
        // time and passes its adapter position, so click can refresh that row.
        findViewById<RecyclerView>(R.id.recycler_view).setup(
            GridLayoutManager(
                context,
                4
            )
        ) {
            isUseViewType = false
            res(R.layout.item_menu_option)
            onCreate = {
                itemView.setOnClickListener { _ ->
                    click(adapterPosition, data as MenuOption)
                }
            }
            // The unchecked cast holds because data contains only MenuOption items.
            onBind = { _, _ ->
                @Suppress("UNCHECKED_CAST")
                changeItem(this as ViewHolderDsl<MenuOption>)
            }
        }
            .refresh(
                data
            )
        // The tools grid uses view types so the "back" string entry gets its own layout and click
        // handler.
        findViewById<RecyclerView>(R.id.recycler_view_tools).setup(
            GridLayoutManager(context, 4)
        ) {
            isUseViewType = true
            onViewType<MenuOption> {
                res(R.layout.item_menu_option)
                onCreate = {
                    itemView.setOnClickListener { _ ->
                        click(adapterPosition, data as MenuOption, true)
                    }
                }
                onBind = { _: MenuOption, _: Int ->
                    changeItem(this)
                }
            }
            onViewType<String> {
                res(R.layout.item_menu_back)
                onCreate = {
                    itemView.setOnClickListener {
                        // Back returns to the main grid without closing the sheet.
                        showTools(false)
                    }
                }
            }
        }
            .refresh(tools)

        // Avatar, title and subtitle all forward to onLoginClick; the sheet does not handle
        // sign-in itself.
        findViewById<ImageView>(R.id.iv_user_icon).setOnClickListener { onLoginClick?.invoke() }
        findViewById<ThemeTextView>(R.id.tv_menu_title).setOnClickListener { onLoginClick?.invoke() }
        findViewById<ThemeTextView>(R.id.tv_menu_subtitle).setOnClickListener { onLoginClick?.invoke() }

        // Only a signed-in user is applied here. Otherwise the layout's own header content stays
        // until setSignInInfo is called.
        if (UserSignInHandler.getInstance().isSigned()) {
            setSignInInfo(UserSignInHandler.getInstance().user)
        }

    }

    /**
     * The two grids are exclusive: exactly one is visible after each call.
     */
    private fun showTools(show: Boolean) {
        if (show) {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view_tools).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_view_tools).visibility = View.GONE
        }
    }

    /**
     * The label uses selectedStringRes only when the option is selected and has one; -1 means it
     * has none. For example, the add-bookmark item shows R.string.added while data[4].selected is
     * true, and every other toggle keeps its own label. The content description copies the text so
     * it follows label changes.
     */
    private fun changeItem(holder: ViewHolderDsl<MenuOption>) {
        val menuOption = holder.data
        val tv = holder.itemView.findViewById<TextView>(R.id.tv_title)
        tv.setText(
            if (menuOption.selectedStringRes == -1 || !menuOption.selected) menuOption.stringRes else menuOption.selectedStringRes
        )
        tv.contentDescription = tv.text
        // A toggle that is on shows the item's selected background.
        holder.itemView.isSelected = menuOption.selected
        holder.itemView.findViewById<ImageView>(R.id.iv_icon)
            .setImageResource(
                menuOption.iconRes
            )
    }

    /**
     * When the sheet is already expanded, this hides it, removes the background and resets to the
     * main grid. Otherwise it records webView's url before expanding. Called with no argument on a
     * sheet that is not expanded, it passes null and clears the stored url.
     */
    fun expand(webView: FckWebView? = null) {
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            findViewById<View>(R.id.view_sheet_background).visibility = View.GONE
            showTools(false)
        } else {
            setAddBookmarkStatus(webView?.url)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            findViewById<View>(R.id.view_sheet_background).visibility = View.VISIBLE
        }
    }

    /**
     * Cancels pending bookmark queries so none updates the adapter after the view leaves the
     * window.
     */
    override fun onDetachedFromWindow() {
        jobs.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Null resets the header to the login prompt and the default avatar. Otherwise the avatar
     * loads circle-cropped through Glide, with the default avatar on load error. The subtitle is
     * left unchanged in both cases.
     */
    fun setSignInInfo(user: User?) {
        if (user != null) {
            findViewById<ThemeTextView>(R.id.tv_menu_title).text = user.nickname
            val iv = findViewById<ImageView>(R.id.iv_user_icon)
            Glide.with(iv.context)
                .load(user.avatar)
                .error(R.drawable.avatar_default)
                .transform(CircleCrop())
                .into(iv)
        } else {
            findViewById<ThemeTextView>(R.id.tv_menu_title).setText(R.string.click_to_login)
            findViewById<ImageView>(R.id.iv_user_icon).setImageResource(R.drawable.avatar_default)
        }
    }

    fun setAddBookmarkStatus(url: String?) {
        // Repeated opens on the same page skip the database. A null url is stored but not queried,
        // so the add-bookmark toggle keeps its previous selected value.
        if (url == this.url) return
        this.url = url
        if (url != null) {
            // Runs on the main dispatcher, so the result is applied to data and the adapter on the
            // UI thread; a count above 0 marks the page as bookmarked.
            scope.launch {
                setAddBookmarkStatus(AppDatabase.getInstance().bookmarkDao().urlExist(url) > 0)
            }
        }
    }

    fun isExpanded(): Boolean {
        return bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Writes only the model and refreshes row 4 of the main grid; the stored url is not touched.
     */
    private fun setAddBookmarkStatus(selected: Boolean) {
        data[4].selected = selected
        (findViewById<RecyclerView>(R.id.recycler_view).adapter as RecyclerAdapter).notifyItemChanged(4)
    }

    /**
     * index is the holder's adapter position, and isTool picks which grid is refreshed. The flow
     * is: guard, flip the toggle, offer the tap to the listener, run the local action, then close.
     */
    private fun click(index: Int, data: MenuOption, isTool: Boolean = false) {
        // Add-bookmark without a page url only toggles the sheet, so its selected state is not
        // flipped.
        if (data.iconRes == R.drawable.ic_star_add && url.isNullOrEmpty()) {
            expand()
            return
        }

        // The flip happens before the listener runs, so the listener receives the new value.
        // Example: tapping block-image while it is off sends (R.string.block_image_mode, true)
        // and, if unhandled, flips blockNetworkImage from false to true.
        if (data.canSelected) {
            data.selected = !data.selected
            val list = when (isTool) {
                false -> findViewById<RecyclerView>(R.id.recycler_view)
                true -> findViewById<RecyclerView>(R.id.recycler_view_tools)
            }
            list.recycledViewPool.clear()
            list.adapter!!.notifyItemChanged(index)
        }

        onMenuSheetItemClickListener?.let { listener ->
            if (listener.invoke(data.stringRes, data.selected)) {
                postDelayed({ expand() }, 20)
                return
            }
        }

        // Reached only when no listener is set or it returned false. Options with no branch here,
        // such as refresh or page search, just close the sheet below.
        when (data.stringRes) {
            R.string.history -> {
                WebsiteActivity.start(context, false, 1)
            }
            R.string.bookmark -> {
                WebsiteActivity.start(context, false)
                // The empty url differs from any page url, so the next expand() with a page
                // queries the bookmark state again. Until then, add-bookmark only closes the
                // sheet.
                url = ""
            }
            R.string.download -> {
                context.startActivity(Intent(context, DownloadActivity::class.java))
            }
            R.string.toolbox -> {
                showTools(true)
            }
            R.string.desktop_mode -> {
                // Selected stores a fixed desktop agent string; unselected stores null.
                storage.userAgent = when {
                    data.selected -> "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.49 Safari/532.5"
                    else -> null
                }
            }
            R.string.disable_js -> {
                // Flips the stored value itself; data.selected was flipped separately above.
                storage.javaScriptEnabled = !storage.javaScriptEnabled
            }
            R.string.block_image_mode -> {
                storage.blockNetworkImage = !storage.blockNetworkImage
            }
            R.string.page_translate -> {
                storage.translateEnabled = !storage.translateEnabled
                Toast.makeText(
                    context,
                    if (data.selected) R.string.translate_enabled else R.string.translate_disable,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Toolbox keeps the sheet open to show the tools grid; every other option closes it.
        if (data.stringRes != R.string.toolbox) {
            // Options that open another screen close the sheet after 200 ms rather than at once.
            val hideLater =
                data.stringRes == R.string.bookmark || data.stringRes == R.string.download || data.stringRes == R.string.history
            if (hideLater) {
                postDelayed({ expand() }, 200)
            } else {
                expand()
            }
        }
    }
}
