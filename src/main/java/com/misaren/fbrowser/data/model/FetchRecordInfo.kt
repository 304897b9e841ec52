/*
 * Pairs a time string, taken from TimeHelper.getNowString() when built, with a prohibit flag that
 * starts false.
 */
package com.misaren.fbrowser.data.model

import com.misaren.fbrowser.utils.TimeHelper

data class FetchRecordInfo(var time: String = TimeHelper.getNowString(), var prohibit:Boolean = false)
