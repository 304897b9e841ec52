/*
 * Pairs a version code with a timestamp; omitted arguments take the defaults shown.
 */
package com.misaren.fbrowser.data.model

import com.misaren.fbrowser.utils.TimeHelper

data class UpdateRecord(
    var version_code: Int = 17,
    var time: String = TimeHelper.getNowString()
)
