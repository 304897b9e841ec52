package com.misaren.fbrowser.view.funwall

import com.misaren.fbrowser.data.model.FunWall

/**
 * 趣看等事件
 */
data class EventFunWall(val position:Int, val fw:FunWall)
