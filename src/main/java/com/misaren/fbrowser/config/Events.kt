/*
 * String keys shared by event-bus senders and receivers, such as the OPEN_URL and NEW_TAB events
 * that the Floo not-found handlers post with a URL payload. Every value is distinct, so listeners
 * can tell the events apart.
 */
package com.misaren.fbrowser.config

object Events {
    const val OPEN_URL = "open_url"

    const val ADD_TO_HOME_QUICK = "add_to_home_quick"
    const val DELETE_HOME_QUICK = "delete_home_quick"

    const val ON_QUICK_MODE_CHANGED = "on_quick_mode_changed"

    const val DELETE_HISTORY = "delete_history"

    const val DELETE_BOOKSHELF = "delete_bookshelf"
    const val ADD_BOOKSHELF = "add_bookshelf"

    const val SHOW_HOME = "show_home"

    const val NEW_TAB = "new_tab"

    const val NEW_FOLDER = "new_folder"
    const val NEW_BOOKMARK = "new_bookmark"

    const val PAUSE_WEB_AUDIO = "pause_web_audio"

    const val READ_MODE_STATUS_CHANGE = "read_mode_status_change"
}
