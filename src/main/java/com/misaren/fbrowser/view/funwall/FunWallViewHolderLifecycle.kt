package com.misaren.fbrowser.view.funwall

/**
 * FunWallAdapter forwards attach and detach. It never calls destroy.
 */
interface FunWallViewHolderLifecycle {

    /**
     * ViewHolder attach到RecyclerView的时候执行
     */
    fun onViewAttached()

    /**
     * ViewHolder 从 RecyclerView detach的时候执行
     */
    fun onViewDetached()

    /**
     * ViewHolder 销毁的时候执行
     */
    fun destroy()
}
