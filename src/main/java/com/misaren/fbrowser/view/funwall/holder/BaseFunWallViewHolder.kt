/*
 * Colors fun-wall cards from their bound FunWall item. bind calls resetColor, which picks
 * background color strings using the night-mode preference and builds a rounded
 * top-left-to-bottom-right gradient for itemView. It also parses the title and body text colors
 * and passes them to the subclass's setParentViewColor. data must be assigned before bind or
 * resetColor runs.
 */
package com.misaren.fbrowser.view.funwall.holder

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

abstract class BaseFunWallViewHolder(itemView: View) : BaseScopeViewHolder(itemView), BaseFunWallResetColor {


    /**
     * Reading it before assignment throws; check hasData first.
     */
    lateinit var data: FunWall

    /** Whether the adapter has assigned [data] yet. */
    val hasData get() = ::data.isInitialized

    /**
     * An override that skips super.bind() also skips resetColor.
     */
    open fun bind() {
        //颜色
        resetColor()
    }


    override fun resetColor() {
        //根据用户的夜间模式需要，返回具体对应的颜色信息
        val colors = data.let {
            if (SharedPreferenceBrowserStorage.getInstance().nightMode) {
                //夜间模式
                val darkBackgroundColor = it.dark_theme?.background_colors
                //根据后端返回的背景颜色
                if (darkBackgroundColor.isNullOrEmpty()) {//如果黑暗模式没有提供颜色值，则使用默认的
                    // Night mode falls back here when dark_theme is null or its background_colors
                    // is null or empty.
                    it.background_colors
                } else {//否则使用黑暗模式提供的
                    darkBackgroundColor
                }
            } else {
                //不是夜间模式
                it.background_colors
            }
        }
        // With no colors, the current background is left in place.
        if (colors != null) {
            itemView.background =
                getGradientDrawable(
                    colors
                )
        }
        setParentViewColor(
            getTextColor(data.title_text_color),
            getTextColor(data.body_text_color)
        )

    }


    /**
     * 设置渐变背景
     */
    protected fun getGradientDrawable(backgroundColors: Array<String>): GradientDrawable {
        /**
         * 颜色数组长度小于2时，构造一个长度为2的白色渐变图
         */
        val colors = if (backgroundColors.size >= 2) {
            // Example: ["#FF0000", "#0000FF"] gives two ints and a red-to-blue gradient; a
            // malformed string makes Color.parseColor throw.
            mutableListOf<Int>().apply {
                for (s in backgroundColors.indices) {
                    addAll(listOf(Color.parseColor(backgroundColors[s])))
                }
            }
        } else {//默认给出白色
            // A single color also lands here, so it becomes white-to-white.
            listOf(Color.WHITE, Color.WHITE)
        }.toIntArray()
        //渐变色
        val gradientDrawable =
            GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)
        //圆角
        gradientDrawable.cornerRadius =
            itemView.context.resources.getDimension(R.dimen.fun_wall_corner_radius)
        return gradientDrawable
    }


    /**
     * 解析文本颜色，为空时使用白色
     */
    protected fun getTextColor(textColor: String?): Int {
        // Null or empty maps to white; any other value goes to parseColor.
        if (textColor.isNullOrEmpty()){
            return Color.WHITE
        }
        return Color.parseColor(textColor)
    }

    /**
     * 设置子类数据卡片的颜色
     */
    abstract fun setParentViewColor(titleTextColor: Int, bodyTextColor: Int)
}
