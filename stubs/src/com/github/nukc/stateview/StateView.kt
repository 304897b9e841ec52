// Stand-in for com.github.nukc.stateview.StateView (nukc StateView, a JitPack-only library): a view
// laid over a screen's content that shows a loading spinner or a retry message, or steps aside.
package com.github.nukc.stateview

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.misaren.fbrowser.R

class StateView(context: Context) : FrameLayout(context) {

    fun interface OnRetryClickListener {
        fun onRetryClick()
    }

    companion object {
        /** Lays a new StateView over [view]'s content: inside it if it is a ViewGroup, else beside it in its parent. */
        @JvmStatic
        fun inject(view: View): StateView {
            val parent = view as? ViewGroup ?: view.parent as ViewGroup
            return StateView(view.context).also {
                parent.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
    }

    private var listener: OnRetryClickListener? = null
    private val progress = ProgressBar(context)
    private val retry = TextView(context).apply {
        setText(R.string.libs_load_failed)
        setOnClickListener {
            showLoading()
            listener?.onRetryClick()
        }
    }

    init {
        // Taps on the covered content are held back while a state is shown.
        isClickable = true
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(retry, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        showContent()
    }

    fun setOnRetryClickListener(listener: OnRetryClickListener) {
        this.listener = listener
    }

    fun showContent() {
        visibility = View.GONE
    }

    fun showLoading() = show(progress)

    fun showRetry() = show(retry)

    private fun show(child: View) {
        progress.visibility = if (child === progress) View.VISIBLE else View.GONE
        retry.visibility = if (child === retry) View.VISIBLE else View.GONE
        visibility = View.VISIBLE
        bringToFront()
    }
}
