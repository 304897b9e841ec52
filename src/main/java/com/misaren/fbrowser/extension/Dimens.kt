package com.misaren.fbrowser.extension

import android.content.res.Resources
import android.util.TypedValue

/** Pixels for this many dp. */
val Float.dp: Float
    @JvmName("toDp") get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)

@JvmName("floatToDp")
fun Float.getDp(): Float = dp

fun getDp(value: Float): Float = value.dp
