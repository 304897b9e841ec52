/*
 * A ViewModel base that also brings in RemoteFun for subclasses.
 */
package com.misaren.fbrowser.ui.base

import androidx.lifecycle.ViewModel
import com.misaren.fbrowser.extension.RemoteFun

open class BaseViewModel : ViewModel(), RemoteFun
