/*
 * Defers a fragment's data load to its first resume while attached, calling lazyLoad once per
 * fragment instance; subclasses override lazyLoad.
 */
package com.misaren.fbrowser.ui.base

abstract class LazyFragment
    : BaseFragment() {

    private var firstLoadData = true
    protected val TAG by lazy { this::class.simpleName }
    override fun onResume() {
        super.onResume()
        if (firstLoadData && isAdded) {
            lazyLoad()
            firstLoadData = false
        }
    }

    open fun lazyLoad() {}
}
