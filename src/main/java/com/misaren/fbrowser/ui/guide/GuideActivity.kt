/*
 * Shows a swipeable guide of three drawables and a button that steps through them before opening
 * the main screen. Each page is a PhotoFragment made from one drawable id in photoList, which also
 * sets the page count. Pressing tv_next advances one page until the last, then starts MainActivity
 * and finishes this activity so the guide is left behind.
 */
package com.misaren.fbrowser.ui.guide

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.MainActivity
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.view.LinePagerIndicatorDecoration

class GuideActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_guide)
        val photoList = mutableListOf<Int>()
        photoList.add(R.drawable.guide1)
        photoList.add(R.drawable.guide2)
        photoList.add(R.drawable.guide3)

        val viewPager = findViewById<ViewPager2>(R.id.view_pager)
        viewPager.adapter =  object : FragmentStateAdapter(this) {
            // The page count comes from the list, so adding an id adds a page.
            override fun getItemCount(): Int = photoList.size

            override fun createFragment(position: Int): Fragment {
                return PhotoFragment.newInstance(
                    photoList[position]
                )
            }
        }
        // The decoration draws a page indicator over the pager.
        viewPager.addItemDecoration(LinePagerIndicatorDecoration())

        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            // With three images lastIndex is 2, so the third press on tv_next (from page 0) opens
            // MainActivity.
            if (findViewById<ViewPager2>(R.id.view_pager).currentItem == photoList.lastIndex) {
                MainActivity.start(this)
                this.finish()
            } else {
                findViewById<ViewPager2>(R.id.view_pager).currentItem =
                    findViewById<ViewPager2>(R.id.view_pager).currentItem + 1
            }
        }
    }
}
