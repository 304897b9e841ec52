/*
 * Shows short videos grouped by category: each tab of a ViewPager2 holds a ShortVideoListFragment
 * for one category id taken from the view model's categories list. onCreate wires a StateView
 * around the content, builds the adapter and tab labels from that list, then loads categories. A
 * refresh event re-reads the list and shows content, and a failure shows a retry view that
 * reloads. The options menu adds a history icon that opens the play records over the screen and
 * may show a one-time guide; the guide field is shared with onBackPressed, which closes the guide
 * before leaving.
 */
package com.misaren.fbrowser.ui.shortvideo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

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
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.utils.SystemBarHelper
import com.misaren.fbrowser.view.bubble.BubbleLayout
import com.misaren.fbrowser.view.guide.DecorateInflate
import com.misaren.fbrowser.view.guide.NoviceGuide

class ShortVideoListActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ShortVideoListActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val viewModel: ShortVideoListViewModel by viewModels()
    private lateinit var stateView: StateView

    /**
     * Non-null only while the guide is on screen; the close button and onBackPressed set it back
     * to null.
     */
    private var guide: NoviceGuide? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_video_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        SystemBarHelper.immersiveStatusBar(this, 0f)
        SystemBarHelper.setHeightAndPadding(this, findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = ""
        val layoutContent = findViewById<FrameLayout>(R.id.layout_content)
        // The StateView is injected into layout_content, so its retry and content states appear in
        // that area; retry simply calls loadCategories again.
        stateView = StateView.inject(layoutContent)
        stateView.setOnRetryClickListener {
            viewModel.loadCategories()
        }
        stateView.showContent()
        val viewPager = findViewById<ViewPager2>(R.id.view_pager)
        viewPager.adapter = object : FragmentStateAdapter(this) {
            // The page count follows viewModel.categories, which holds only "all" until
            // loadCategories delivers the server's categories.
            override fun getItemCount(): Int {
                return viewModel.categories.size
            }

            override fun createFragment(position: Int): Fragment {
                // The category id is read by position, so the fragment at each position depends on
                // the order of categories when the page is created.
                return ShortVideoListFragment.newInstance(viewModel.categories[position].id)
            }
        }
        // Tab labels come from the same categories list as the pages, so tab i and page i always
        // name the same category.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tab_layout),
            findViewById<ViewPager2>(R.id.view_pager),
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = viewModel.categories[position].name
            }).attach()
        // The observers below are registered after this call. LiveData hands an active observer
        // its latest value, so a result already posted here is still delivered.
        viewModel.loadCategories()

        viewModel.notifyTabRefresh.observe(this, Observer {
            val viewPager = findViewById<ViewPager2>(R.id.view_pager)
            // notifyDataSetChanged makes getItemCount read the updated list, and the attached
            // mediator then rebuilds the tabs to match.
            viewPager.adapter!!.notifyDataSetChanged()
            stateView.showContent()
        })

        viewModel.failed.observe(this, Observer {
            stateView.showRetry()
        })
    }

    /**
     * A new ImageView is built each time the menu is prepared and set as the history item's action
     * view.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val menuItem = menu?.findItem(R.id.menu_history)
        val historyImageView = ImageView(this)
        historyImageView.setImageResource(R.drawable.ic_play_record)
        // Converts 10 dp to whole pixels for equal padding on all four sides.
        val padding = 10.0f.dp.toInt()
        historyImageView.setPadding(padding, padding, padding, padding)
        if (SharedPreferenceInstructionStorage.getInstance().enterVideoHistoryTips){

            guide = NoviceGuide.Builder(this)
                .focusView(historyImageView)
                .setRadius(1000f)
                .setRelyActivity(this)
                .setLayout(R.layout.layout_video_guide, object : DecorateInflate {
                override fun onInflate(noviceGuide: NoviceGuide?, inflaterView: View?) {
                    val bubbleLayout = inflaterView?.findViewById<BubbleLayout>(R.id.bubbleLayout)
                    if (bubbleLayout != null) {
                        // The bubble width is known only after layout, so this listener waits for
                        // the first global layout. It removes itself so it runs once. For example,
                        // a width of 300 puts the arrow at 270.
                        bubbleLayout.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                bubbleLayout.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                                // Point the bubble arrow near the right edge, under the menu icon
                                bubbleLayout.setLookPosition((bubbleLayout.width * 0.9).toInt())
                                bubbleLayout.invalidate()
                            }
                        })
                    }
                    // Clearing guide here lets the next back press leave the screen as usual.
                    inflaterView?.findViewById<TextView>(R.id.btn_close)?.setOnClickListener {
                        noviceGuide?.dismiss()
                        guide = null
                    }
                }
            }).build()
            guide?.show()
            // The flag is cleared right after showing, so the guide appears only once, even if it
            // is never closed.
            SharedPreferenceInstructionStorage.getInstance().enterVideoHistoryTips = false
        }
        historyImageView.setOnClickListener {
            // The records fragment is added on top of cl_content and put on the back stack, so a
            // back press removes it.
            supportFragmentManager.beginTransaction().addToBackStack("sv_history")
                .add(R.id.cl_content, ShortVideoRecordsFragment.newInstance()).commit()
        }
        menuItem?.actionView = historyImageView
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.short_video_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {

        // While the guide is shown, back only closes it.
        if (guide != null) {
            guide?.dismiss()
            guide = null
        } else {
            super.onBackPressed()
        }

    }
}
