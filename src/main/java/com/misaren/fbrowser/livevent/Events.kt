package com.misaren.fbrowser.livevent

/**
 * 事件总线事件常量
 */
object Events {
    /** 历史记录删除成功 */
    const val DELETE_HISTORY: String = "delete_history"
    /** 添加书签 */
    const val NEW_BOOKMARK: String = "new_bookmark"
    /** 创建新文件夹 */
    const val NEW_FOLDER: String = "new_folder"
    /** 下载通知 */
    const val DOWNLOAD_STATE: String = "download_state"
    /** 更新版本信息 */
    const val UPDATEINFO: String = "updateInfo"
    /** 更新阅读模式状态 */
    const val READ_MODE_STATUS_CHANGE: String = "read_mode_stauts_change"
    /** 添加新的标签 */
    const val NEW_TAB: String = "new_tab"
    /** 添加到快速开启 */
    const val ADD_TO_HOME_QUICK: String = "add_to_home_quick"
}
