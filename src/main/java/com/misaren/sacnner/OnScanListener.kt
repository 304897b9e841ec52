/*
 * Callbacks a scan reports: start, each accepted item, then end.
 */
package com.misaren.sacnner

import com.misaren.sacnner.model.BaseItem

interface OnScanListener {

    fun onScanStart()

    fun onScanning(item: BaseItem)

    fun onScanEnd()

}
