/*
 * Extension functions that build a toast from a string resource or text, show it at once and
 * return it so the caller can still cancel it; each exists for both Fragment and Context
 * receivers.
 */
package com.misaren.fbrowser.extension

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * requireActivity() throws IllegalStateException when the fragment is not attached to an activity,
 * so call this only while attached.
 */
fun Fragment.toast(@StringRes message: Int): Toast {
    return Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).also { toast ->
        toast.show()
    }
}

fun Context.toast(@StringRes message: Int): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_SHORT).also { toast ->
        toast.show()
    }
}

/**
 * Text overloads show the given text as is, with no resource lookup.
 */
fun Fragment.toast(message: CharSequence): Toast {
    return Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).also { toast ->
        toast.show()
    }
}

fun Context.toast(message: CharSequence): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_SHORT).also { toast ->
        toast.show()
    }
}

/**
 * Long variants differ only by using Toast.LENGTH_LONG.
 */
fun Fragment.longToast(@StringRes message: Int): Toast {
    return Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).also { toast ->
        toast.show()
    }
}

fun Context.longToast(@StringRes message: Int): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_LONG).also { toast ->
        toast.show()
    }
}

fun Fragment.longToast(message: CharSequence): Toast {
    return Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).also { toast ->
        toast.show()
    }
}

fun Context.longToast(message: CharSequence): Toast {
    return Toast.makeText(this, message, Toast.LENGTH_LONG).also { toast ->
        toast.show()
    }
}
