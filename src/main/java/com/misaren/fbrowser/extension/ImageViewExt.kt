/*
 * Extension functions that start a Glide image load into the receiving ImageView and return
 * Glide's view target. Most overloads build the request from a Fragment or Context, add an
 * optional placeholder, an optional error drawable and bitmap transformations, and then call into
 * on the view. When no Context is passed, the view's own context is used.
 */
package com.misaren.fbrowser.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.target.ViewTarget

fun ImageView.load(url: String,
                   fragment: Fragment,
                   @DrawableRes placeholderId: Int? = null,
                   @DrawableRes errId: Int? = null,
                   transformation: Transformation<Bitmap>? = null): ViewTarget<ImageView, Drawable>{
    // Inside with, the request builder is the receiver, so this@load is needed to name the
    // ImageView; a null placeholder, error or transformation argument is skipped.
    return with(Glide.with(fragment).load(url)) {
        placeholderId?.let { placeholder(it) }
        errId?.let{error(it)}
        transformation?.let { transform(it) }
        into(this@load)
    }
}

fun ImageView.load(url: String,
                   context: Context? = null,
                   @DrawableRes placeholderId: Int? = null,
                   @DrawableRes errId: Int? = null,
                   transformation: Transformation<Bitmap>? = null): ViewTarget<ImageView, Drawable>{
    // A null context falls back to the view's own context, so callers may omit it.
    return with(Glide.with(context ?: this.context).load(url)) {
        placeholderId?.let { placeholder(it) }
        errId?.let{error(it)}
        transformation?.let { transform(it) }
        into(this@load)
    }
}

/**
 * Loads a Uri with no placeholder, error drawable or transformation.
 */
fun ImageView.load(uri: Uri, context: Context? = null): ViewTarget<ImageView, Drawable> {
    return Glide.with(context ?: this.context).load(uri).into(this)
}

fun ImageView.load(url: String, context: Context? = null, vararg transformations: Transformation<Bitmap>): ViewTarget<ImageView, Drawable> {
    // The spread operator passes each transformation as a separate argument; with none, transform
    // gets an empty array.
    return Glide.with(context ?: this.context).load(url).transform(*transformations).into(this)
}

fun ImageView.load(url: String,
                   context: Context? = null,
                   @DrawableRes placeholderId: Int? = null,
                   @DrawableRes errId: Int? = null,
                   vararg transformations: Transformation<Bitmap>): ViewTarget<ImageView, Drawable> {
    return with(Glide.with(context ?: this.context).load(url)) {
        placeholderId?.let { placeholder(it) }
        errId?.let{error(it)}
        // Unlike the nullable single-transformation overloads, transform is called here even when
        // no transformations were given.
        transform(*transformations)
        into(this@load)
    }
}

fun ImageView.load(url: String,
                   fragment: Fragment,
                   @DrawableRes placeholderId: Int? = null,
                   @DrawableRes errId: Int? = null,
                   vararg transformations: Transformation<Bitmap>): ViewTarget<ImageView, Drawable> {
    // Glide.with(fragment) ties the request to that fragment's lifecycle rather than to a Context.
    return with(Glide.with(fragment).load(url)) {
        placeholderId?.let { placeholder(it) }
        errId?.let{error(it)}
        transform(*transformations)
        into(this@load)
    }
}
