package com.misaren.fbrowser.data.model

/**
 * 趣闻墙
 */
data class FunWall(
    val view_type: Int,
    /**
     * 背景颜色或渐变背景
     */
    val background_colors: Array<String>?,
    val title: String?,
    var items: List<FunWallItem>?,
    val more_text: String?,
    val more_url: String?,
    val title_text_color: String? = null,
    val body_text_color: String? = null,
    val dark_theme: FunWallDarkTheme? = null
)
