/*
 * Opens an external app for a link's scheme, asking the user first unless a stored choice for the
 * page's host and scheme says not to. tryToOpen rebuilds the URI's query and turns it into a
 * browsable intent. It then looks up the stored row on a coroutine and, on the main thread, either
 * shows the bottom sheet or starts the activity directly. The sheet's OK button can save a row
 * with prompt false through saveChoice before calling open, which reports failures with a toast.
 */
package com.misaren.fbrowser.web.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.HostOpenSchemePrompt
import com.misaren.fbrowser.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object OpenSchemeHelper {
    fun tryToOpen(context: Context, uri: Uri, url: String, title: String) {
        // An opaque URI (mailto:, tel:) has no query to rebuild, and clearing one would drop its address.
        val query = if (uri.isHierarchical) uri.queryParameterNames else emptySet()
        val builder = uri.buildUpon()
            .apply { if (uri.isHierarchical) clearQuery() }
        // Point the scheme callback back at this browser
        for (key in query) {
            builder.appendQueryParameter(
                key,
                if (key == "schemacallback") "fbrowser://" else uri.getQueryParameter(
                    key
                )
            )
        }
        // With URI_INTENT_SCHEME an intent: URI is unpacked into its action, extras and the rest,
        // while any other scheme becomes a view intent carrying the URI as data.
        val intent = Intent.parseUri(builder.build().toString(), Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing the component and selector leaves the system to pick the target by action, data
        // and category instead of a class named inside the URI.
        intent.component = null
        intent.selector = null
        // The context may not be an activity, and starting an activity from a non-activity context
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val host = Utils.getHost(url)
        val scope: CoroutineScope =
            if (context is AppCompatActivity) context.lifecycleScope else GlobalScope
        scope.launch {
            val hostOpenSchemePromptDao = AppDatabase.getInstance().hostOpenSchemePromptDao()
            val promptEntity = hostOpenSchemePromptDao.load(host, uri.scheme?: "")
            // A stored row with prompt false (remembered OK) opens the app without asking.
            withContext(Dispatchers.Main) {
                // A missing row means the user never answered for this host and scheme, so they
                // are asked.
                if (promptEntity == null || promptEntity.prompt) {
                    showDialog(context, uri, host, title, intent)
                } else {
                    open(context, intent)
                }
            }
        }
    }

    private fun showDialog(context: Context, uri: Uri, host: String, title: String, intent: Intent) {
        val dialog = BottomSheetDialog(
            context,
            R.style.Widget_AppTheme_BottomSheet
        )
        val view = View.inflate(context, R.layout.dialog_open_scheme, null)
        val cbRemember = view.findViewById<CheckBox>(R.id.cb_remember)
        val btnOk = view.findViewById<Button>(R.id.btn_ok)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
        btnOk.setOnClickListener { _ ->
            dialog.cancel()
            if (cbRemember.isChecked) {
                // Only OK is remembered, and Cancel saves nothing, so a cancelled prompt appears
                // again next time.
                saveChoice(uri, host, title,false)
            }
            open(context, intent)
        }
        btnCancel.setOnClickListener {
            dialog.cancel()
        }
        dialog.setContentView(view)
        dialog.show()
        // The sheet's container exists only after setContentView, so this lookup must follow it.
        val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(view.parent as View)
        behavior.state= BottomSheetBehavior.STATE_EXPANDED
        val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Swiping the sheet away hides it, and cancelling here makes the cancel listener
                // below run.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dialog.cancel()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }
        behavior.addBottomSheetCallback(bottomSheetCallback)
        dialog.setOnCancelListener {
            behavior.removeBottomSheetCallback(bottomSheetCallback)
        }
    }

    private fun open(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // A null resolution means no app handles the intent, while any other failure gets the
            // generic message.
            if (intent.resolveActivity(context.packageManager) == null) {
                Toast.makeText(context, R.string.error_the_app_was_not_found_failed_to_open, Toast.LENGTH_SHORT)
                    .show()
            } else {
                Toast.makeText(context, R.string.error_open_uri_failed, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun saveChoice(uri: Uri, host: String, title: String, prompt: Boolean) {
        // Runs outside the dialog's lifetime, so the insert still finishes after the sheet closes.
        GlobalScope.launch {
            val entity = HostOpenSchemePrompt(host = host, title = title,
                scheme = uri.scheme ?: "", prompt = prompt)
            AppDatabase.getInstance().hostOpenSchemePromptDao().insert(entity)
        }
    }
}
