package com.misaren.fbrowser.view.quick

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.misaren.fbrowser.extension.dp

/**
 * Space above every row of shortcuts but the first.
 */
class QuickSpacesItemDecoration : RecyclerView.ItemDecoration() {
    private val space = 12f.dp.toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        outRect.set(0, if (parent.getChildAdapterPosition(view) >= spanCount) space else 0, 0, 0)
    }
}
