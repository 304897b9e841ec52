package com.misaren.fbrowser.data.model

/**
 * @description 快速导航
 */
data class HomeQuick(
    var id: Int,
    var name: String,
    var url: String,
    var icon_url: String,
    var create_time: String
) {
    /**
     * 是否是快速导航
     */
    var isHomeQuick: Boolean = false
}
