package com.misaren.fbrowser.ui.bookmark

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.google.android.material.textfield.TextInputLayout
import com.misaren.eventbus.receiveEvent
import com.misaren.fbrowser.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [done] holds (Room and the server answer on other threads). */
fun waitUntil(what: String, state: () -> Any? = { null }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${state()}" }
        Thread.sleep(10)
    }
}

/** A started activity standing for the browser's main screen: it starts screens and hears the URLs they open. */
class Host {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val opened = mutableListOf<String>()

    init {
        activity.receiveEvent<String>("open_url", "new_tab") { opened += it }
    }

    /** Starts what [start] asks for, as the system would. */
    fun <T : Activity> launch(type: Class<T>, start: (ComponentActivity) -> Unit): T {
        start(activity)
        val intent: Intent = shadowOf(activity).nextStartedActivity
        check(intent.component?.className == type.name) { "started $intent" }
        return Robolectric.buildActivity(type, intent).setup().get().also { waitUntil("start") { true } }
    }
}

/** The rows of a list set up by the nukc adapter, with or without its load-more footer. */
val RecyclerView.rows: List<Any>
    get() = ((adapter as? LoadMoreAdapter)?.originalAdapter ?: adapter) .let { (it as RecyclerAdapter).items }

/** The view of row [i], scrolled into sight. */
fun RecyclerView.row(i: Int): View {
    scrollToPosition(i)
    waitUntil("row $i") { findViewHolderForAdapterPosition(i) != null }
    return findViewHolderForAdapterPosition(i)!!.itemView
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun ImageView.shownRes(): Int = shadowOf(drawable).createdFromResId

val latestDialog get() = ShadowDialog.getLatestDialog()

/** Types into a dialog's text field and presses its OK button. */
fun AlertDialog.fillAndOk(vararg fields: Pair<Int, String>) {
    fields.forEach { (id, text) -> findViewById<TextInputLayout>(id)!!.editText!!.setText(text) }
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}

/** Long-presses [row] and picks [title] from the menu that pops up. */
fun longPressAndPick(row: View, title: String) {
    row.performLongClick()
    pick(title)
}

/** Opens a text field's drop-down and picks [title] from it. */
fun AutoCompleteTextView.pickFromDropDown(title: String) {
    showDropDown()
    pick(title)
}

/** Taps [title] in the list of the window popped up last. */
fun pick(title: String) {
    shadowOf(Looper.getMainLooper()).idle()
    @Suppress("UNCHECKED_CAST")
    val roots = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        .get(WindowManagerGlobal.getInstance()) as List<View>
    val list = roots.asReversed().firstNotNullOf { findList(it) }
    val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
    list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
}

private fun findList(view: View): ListView? = when (view) {
    is ListView -> view
    is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
    else -> null
}
