package com.misaren.fbrowser.extension

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.misaren.fbrowser.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Loads the icon of the site at [url] (its /favicon.ico) off the main thread and shows it, then
 * runs [onLoaded]; unless the view's R.id.tag_decode_cache tag names another url by then, as a
 * recycled row's does. A site without an icon leaves the view as it is.
 */
fun ImageView.decodeStream(url: String, onLoaded: ImageView.() -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        val bitmap = withContext(Dispatchers.IO) {
            try {
                val uri = Uri.parse(url)
                URL("${uri.scheme}://${uri.authority}/favicon.ico").openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
        }
        if (bitmap != null && getTag(R.id.tag_decode_cache) == url) {
            setImageBitmap(bitmap)
            onLoaded()
        }
    }
}
