/*
 * Dresses the inflated novice-guide view for MainActivity. It places the bubble's pointer once its
 * width is known. The confirm button dismisses the guide and clears the activity's xsGuide field.
 */
package com.misaren.fbrowser.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import com.misaren.fbrowser.R
import com.misaren.fbrowser.view.bubble.BubbleLayout
import com.misaren.fbrowser.view.guide.DecorateInflate
import com.misaren.fbrowser.view.guide.NoviceGuide

class XsGuideInflate(private val activity: MainActivity):DecorateInflate {
    override fun onInflate(noviceGuide: NoviceGuide?, inflaterView: View?) {
        val bubbleLayout = inflaterView?.findViewById<BubbleLayout>(R.id.bubbleLayout)
        bubbleLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object:ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // The listener removes itself first, so the pointer is placed only once, after
                // layout has given the bubble a real width.
                bubbleLayout.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                // Puts the pointer at 55% of the bubble width; for example, a width of 400 px
                // gives 220.
                bubbleLayout.setLookPosition((bubbleLayout.width*0.55).toInt())
                bubbleLayout.invalidate()
            }

        })

        inflaterView?.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener {
                noviceGuide?.dismiss()
                // Clears MainActivity's xsGuide reference after dismissal.
                activity.xsGuide = null
        }
    }
}
