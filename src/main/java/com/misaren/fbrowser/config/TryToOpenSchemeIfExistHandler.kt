package com.misaren.fbrowser.config

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.misaren.fbrowser.R
import me.drakeet.floo.TargetNotFoundHandler
import java.net.URISyntaxException

class TryToOpenSchemeIfExistHandler : TargetNotFoundHandler {
    override fun onTargetNotFound(
        context: Context,
        sourceUri: Uri,
        extras: Bundle,
        intentFlags: Int?
    ): Boolean {
        // Any scheme starting with "http" is left to other handlers; only app schemes are tried
        // here.
        if (sourceUri.scheme?.startsWith("http") == true) {
            return false
        }
        // If the string starts with the string "intent:", the Intent object
        // will have the original URI information retained in the
        // Intent.mData field, and the other fields set according to the contents of the URI.
        // A malformed intent URI shows the same toast as a failed launch and counts as handled.
        val intent = try {
            Intent.parseUri(sourceUri.toString(), Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            Toast.makeText(context, R.string.error_open_uri_failed, Toast.LENGTH_SHORT).show()
            return true
        }
        // Only let the URI reach activities that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing component and selector stops the URI from naming an explicit target, so
        // resolution goes through the browsable category.
        intent.component = null
        intent.selector = null
        intentFlags?.let { intent.addFlags(intentFlags) }
        val info = intent.resolveActivity(context.packageManager)
        if (info != null) {
            // Every query parameter is also copied as a string extra.
            sourceUri.queryParameterNames.forEach {
                intent.putExtra(it, sourceUri.getQueryParameter(it))
            }
            // Resolution can succeed while launch still fails; the toast covers that, and the
            // route still counts as handled.
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, R.string.error_open_uri_failed, Toast.LENGTH_SHORT).show()
            }
            return true
        }
        // No activity accepts the URI, so another handler may try.
        return false
    }
}
