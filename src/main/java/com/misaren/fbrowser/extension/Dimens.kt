package com.misaren.fbrowser.extension

import android.content.res.Resources
import android.util.TypedValue

/** Pixels for this many dp. */
val Float.dp: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)
