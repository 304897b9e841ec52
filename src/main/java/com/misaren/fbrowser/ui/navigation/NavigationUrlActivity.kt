/*
 * Shows navigation categories as tabs over a ViewPager2, with one NavigationUrlFragment per
 * category id. A StateView over the content area starts in loading and switches to content when
 * the view model signals notifyTabRefresh, or to retry when it signals failed. Retry asks for the
 * categories again. The pager adapter and the tab titles both read viewModel.categories directly
 * and keep no copy of it, so every change to that list must be followed by notifyDataSetChanged.
 */
package com.misaren.fbrowser.ui.navigation

import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.github.nukc.stateview.StateView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.utils.SystemBarHelper

/**
 * 主页导航内容
 */
class NavigationUrlActivity : BaseActivity() {

    private lateinit var stateView: StateView
    private val viewModel: NavigationViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation_url)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setupToolbar(toolbar)

        SystemBarHelper.immersiveStatusBar(this, 0f)
        SystemBarHelper.setHeightAndPadding(this, toolbar)
        supportActionBar?.title = ""

        // The StateView wraps the layout_content frame, and loading is shown before the first
        // request so progress is visible until one of the two observers fires.
        stateView = StateView.inject(findViewById<FrameLayout>(R.id.layout_content))
        stateView.setOnRetryClickListener(object : StateView.OnRetryClickListener {
            override fun onRetryClick() {
                viewModel.getCategories()
            }
        })
        stateView.showLoading()

        // The item count reads the live category list, so it is 0 until categories arrive and the
        // pager then shows no pages.
        findViewById<ViewPager2>(R.id.view_pager).adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return viewModel.categories.size
            }

            override fun createFragment(position: Int): Fragment {
                return NavigationUrlFragment.newInstance(viewModel.categories[position].id)
            }

        }

        val tabLayout: TabLayout = findViewById(R.id.tab_layout)
        val viewPager: ViewPager2 = findViewById(R.id.view_pager)
        // The mediator makes one tab per adapter item and titles each one with the category name
        // at that position. It also rebuilds the tabs when the adapter reports a data change.
        TabLayoutMediator(tabLayout, viewPager, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            tab.text = viewModel.categories[position].name
        }).attach()

        // Starting the request before the observers are registered is harmless, because LiveData
        // delivers its latest value to an observer when it subscribes.
        viewModel.getCategories()

        viewModel.notifyTabRefresh.observe(this, Observer {
            stateView.showContent()
            // The adapter keeps no copy of categories, so this call is what makes the pager
            // recount its pages and rebuild the fragments and tabs.
            findViewById<ViewPager2>(R.id.view_pager).adapter!!.notifyDataSetChanged()
        })

        viewModel.failed.observe(this, Observer {
            stateView.showRetry()
        })

    }
}
