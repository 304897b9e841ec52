/*
 * A bookmark and history screen that holds its pages in a ViewPager2 with tabs. onCreate reads the
 * mode and starting tab from the intent, builds the fragment list, and gives each fragment the
 * same mode flag. Changing the page invalidates the options menu, so onPrepareOptionsMenu can show
 * the items for the current page. Menu taps only post named events through sendEvent.
 */
package com.misaren.fbrowser.ui.bookmark

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.ui.base.LazyFragment
import com.misaren.fbrowser.utils.SystemBarHelper

/**
 * 收藏夹
 */
class WebsiteActivity : BaseActivity() {

    companion object {
        const val MODEL_ADD_HOMEQUICK: String = "model_add_homequick"
        const val TAB_INDEX: String = "tab_index"
        /**
         * model defaults to true here but to false when onCreate reads it back, so a caller that
         * uses start gets the add-to-home-quick mode unless it passes false.
         */
        fun start(context: Context, model: Boolean = true, index: Int = 0) {
            val intent = Intent(context, WebsiteActivity::class.java)
            intent.putExtra(MODEL_ADD_HOMEQUICK, model)
            intent.putExtra(TAB_INDEX, index)
            context.startActivity(intent)
        }
    }


    private var index: Int = 0
    private val fragmentList: MutableList<LazyFragment> = mutableListOf()
    private var modelAddHomeQuick: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark_history)
        SystemBarHelper.immersiveStatusBar(this, 0f)
        SystemBarHelper.setHeightAndPadding(this, findViewById(R.id.toolbar))
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        supportActionBar?.title = ""

        index = intent.getIntExtra(TAB_INDEX, 0)
        modelAddHomeQuick = intent.getBooleanExtra(MODEL_ADD_HOMEQUICK, false)


        // The tab labels must stay in the same order as fragmentList. Add mode has three pages
        // (website, bookmark, history). Otherwise there are two pages: position 0 is bookmark and
        // position 1 is history.
        val tabs: List<Int>
        if (modelAddHomeQuick) {
            tabs = listOf(R.string.website, R.string.bookmark, R.string.history)
            val websiteFragment = WebsiteFragment()
            val bundle = Bundle()
            bundle.putBoolean(MODEL_ADD_HOMEQUICK, modelAddHomeQuick)
            websiteFragment.arguments = bundle
            fragmentList.add(websiteFragment)
        } else {
            tabs = listOf(R.string.bookmark, R.string.history)
        }

        val bookmarkFragment = BookmarkFragment()
        val bundle = Bundle()
        bundle.putBoolean(MODEL_ADD_HOMEQUICK, modelAddHomeQuick)
        bookmarkFragment.arguments = bundle
        fragmentList.add(bookmarkFragment)

        val historyFragment = HistoryFragment()
        val bundle2 = Bundle()
        bundle2.putBoolean(MODEL_ADD_HOMEQUICK, modelAddHomeQuick)
        historyFragment.arguments = bundle2
        fragmentList.add(historyFragment)

        val viewPager: ViewPager2 = findViewById(R.id.view_pager)
        // The adapter hands back the fragment instances built above instead of creating new ones
        // per position.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return fragmentList.size
            }

            override fun createFragment(position: Int): Fragment {
                return fragmentList[position]
            }
        }
        // With at most three pages, a limit of 3 keeps every page alive beside the current one.
        viewPager.offscreenPageLimit = 3
        TabLayoutMediator(findViewById(R.id.tab_layout), viewPager) { tab, position ->
            tab.text = viewPager.resources.getText(tabs[position])
        }.attach()

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Invalidating makes the system call onPrepareOptionsMenu again, so the visible
                // items follow the selected page.
                invalidateOptionsMenu()
            }
        })

        // false jumps straight to the requested tab with no scroll animation.
        viewPager.setCurrentItem(index, false)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // In add mode no menu is inflated, so that mode shows no bookmark or history actions.
        if (!modelAddHomeQuick) {
            menuInflater.inflate(R.menu.bookmark_option, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (!modelAddHomeQuick && menu != null) {
            val position = findViewById<ViewPager2>(R.id.view_pager).currentItem
            // These positions assume the two-page layout, which is the only one that reaches this
            // branch: 0 is bookmark (new folder and new bookmark) and 1 is history (delete).
            when (position) {
                0 -> {
                    menu.findItem(R.id.menu_new_folder)?.isVisible = true
                    menu.findItem(R.id.menu_new_bookmark)?.isVisible = true
                    menu.findItem(R.id.menu_delete)?.isVisible = false
                }
                1 -> {
                    menu.findItem(R.id.menu_new_folder)?.isVisible = false
                    menu.findItem(R.id.menu_new_bookmark)?.isVisible = false
                    menu.findItem(R.id.menu_delete)?.isVisible = true
                }
            }

        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The activity does no work of its own for these items. It only posts the event name with
        // true, and any code subscribed to that name acts on it.
        when (item.itemId) {
            R.id.menu_delete -> {
                sendEvent("delete_history", true)
            }
            R.id.menu_new_bookmark -> {
                sendEvent("new_bookmark", true)
            }
            R.id.menu_new_folder -> {
                sendEvent("new_folder", true)
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
