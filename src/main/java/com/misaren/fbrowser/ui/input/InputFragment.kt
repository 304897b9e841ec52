/*
 * Runs the browser's address-bar input screen, a fragment placed over R.id.container that is
 * hidden and shown again rather than recreated. Each edit sends the text to
 * InputViewModel.searchGuess, and its guess LiveData refills one list that can hold word
 * suggestions, a row of search-history chips and matching URL items. Picking an entry, pressing
 * search or enter, or tapping go leads to goSearch, which saves and records the text, hands it to
 * the hosting activity through InputObserver.enterUrlOrWord and then hides the fragment. Showing
 * the fragment again reloads the activity's current search text and reopens the keyboard, and
 * hiding it calls onInputHide.
 */
package com.misaren.fbrowser.ui.input

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.chip.Chip
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.SearchHistory
import com.misaren.fbrowser.data.model.UrlItem
import com.misaren.fbrowser.ui.base.BaseFragment
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.utils.SystemBarHelper
import com.misaren.fbrowser.view.FlowLayout
import com.misaren.fbrowser.view.theme.NightModeColorUtils
import com.misaren.fbrowser.view.theme.ThemeTextView
import com.misaren.keyboard.IPanelHeightTarget
import com.misaren.keyboard.KeyboardUtil
import kotlinx.android.synthetic.main.fragment_main_input.*

class InputFragment : BaseFragment() {

    // Built in onViewCreated, so reading it before then throws.
    private lateinit var adapter: RecyclerAdapter
    private val imm: InputMethodManager by lazy {
        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    // Prefix carried by suggestion entries; goSearch removes it before using the rest as the
    // address.
    private val sVisitUrl by lazy { ContextHolder.context.getString(R.string.visit_url) }

    // Last text passed to setInputText, or taken from the activity in onAttach; onViewCreated
    // writes it into the field.
    private var text: String? = null

    companion object {
        private const val TAG = "input"

        /**
         * An existing instance is only unhidden, which runs onHiddenChanged(false) and reloads its
         * text; a new one is added and gets its text in onAttach.
         */
        fun show(fragmentManager: FragmentManager, url: String?) {
            val fragment = fragmentManager.findFragmentByTag(TAG)
            if (fragment is InputFragment) {
                fragmentManager.beginTransaction().run {
                    show(fragment)
                    commit()
                }
            } else {
                fragmentManager.beginTransaction().run {
                    add(R.id.container, InputFragment(), TAG)
                    commit()
                }
            }
        }

        /**
         * Returns whatever fragment holds the tag, possibly null.
         */
        fun get(fragmentManager: FragmentManager) = fragmentManager.findFragmentByTag(TAG)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created here, before onViewCreated registers the listeners that use it, and scoped to
        // this fragment.
        viewModel = ViewModelProvider(this)[InputViewModel::class.java]
        val view = inflater.inflate(R.layout.fragment_main_input, container, false)
        // Top padding equal to the status bar height keeps the content below the status bar.
        view.setPadding(0, SystemBarHelper.getStatusBarHeight(view.context), 0, 0)
        return view
    }

    private lateinit var viewModel: InputViewModel

    // Set when the guess list is refreshed and cleared by the keyboard callback, so each refresh
    // causes at most one extra scroll when the keyboard appears.
    var needScroll = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        et_input.run {
            // The listener removes itself first, so focus and the keyboard request happen only on
            // the first layout, once the field is attached.
            viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    et_input.requestFocus()
                    imm.showSoftInput(et_input, 0)
                }
            })
        }

        et_input.run {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Buttons change only on a transition: typing "a" into an empty field while cancel
                // is visible hides cancel (INVISIBLE keeps its space) and shows go and clear;
                // emptying it reverses this.
                override fun afterTextChanged(s: Editable?) {
                    s ?: return
                    viewModel.searchGuess(s.toString())
                    if (s.isEmpty() && tv_cancel.visibility != View.VISIBLE) {
                        tv_cancel.visibility = View.VISIBLE
                        tv_search_go.visibility = View.GONE
                        iv_close_clear.visibility = View.GONE
                    } else if (s.isNotEmpty() && tv_cancel.visibility == View.VISIBLE) {
                        tv_cancel.visibility = View.INVISIBLE
                        tv_search_go.visibility = View.VISIBLE
                        iv_close_clear.visibility = View.VISIBLE
                    }
                }

            })
        }

        // Runs after the watcher is added, so the initial text also updates the suggestions and
        // the buttons.
        setInputText(text)

        et_input.run {
            setOnEditorActionListener(object : TextView.OnEditorActionListener {

                // Handles the IME search action first, then an enter key event; both search the
                // current text, and returning true consumes the event.
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    when (actionId) {
                        EditorInfo.IME_ACTION_SEARCH -> {
                            goSearch(et_input.text.toString())
                            return true
                        }
                    }
                    when (event?.keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {
                            goSearch(et_input.text.toString())
                            return true
                        }
                    }
                    return false
                }
            })
        }

        tv_cancel.setOnClickListener {
            hide()
        }

        tv_search_go.setOnClickListener {
            goSearch(et_input.text.toString())
        }

        // Clearing fires afterTextChanged with empty text, which restores the cancel button and
        // asks for suggestions for "".
        iv_close_clear.setOnClickListener {
            setInputText(null)
        }

        // Both flags reverse the drawing order and change where filling starts; position 0 is the
        // target of the scrolls after each refresh.
        val layoutManager = LinearLayoutManager(context)
        layoutManager.stackFromEnd = true
        layoutManager.reverseLayout = true
        adapter = recycler_view_guess.setup(layoutManager) {
            renderItem<String> {
                res(R.layout.item_input_guess_word) {
                    itemView.findViewById<ThemeTextView>(R.id.tv_text).run {
                        setOnClickListener {
                            goSearch(data)
                        }
                    }
                }
                bind {
                    itemView.findViewById<ThemeTextView>(R.id.tv_text).run {
                        text = data
                    }
                }
            }

            // All history entries arrive as a single list item shown as chips in one FlowLayout;
            // bind empties it first because a recycled row still holds chips from earlier data.
            renderItem<List<SearchHistory>> {
                setType(SearchHistory::class.java)
                res(R.layout.item_input_search_history)
                bind {
                    itemView.findViewById<FlowLayout>(R.id.flow_layout).removeAllViews()
                    data.forEach { history ->
                        itemView.findViewById<FlowLayout>(R.id.flow_layout).addView(
                            Chip(requireContext()).apply {
                                text = history.text
                                isCloseIconVisible = true
                                // Deletes the entry through the view model and removes only this
                                // chip, without refreshing the list.
                                setOnCloseIconClickListener { chipView ->
                                    viewModel.deleteTextHistory(history.text)
                                    itemView.findViewById<FlowLayout>(R.id.flow_layout)
                                        .removeView(chipView)
                                }
                                setOnClickListener {
                                    goSearch(history.text)
                                }
                            }
                        )
                    }
                }
            }

            // A URL match passes its title as saveText, so the saved input text is the title, not
            // the URL.
            renderItem<UrlItem> {
                res(R.layout.item_input_search_match_url) {
                    itemView.setOnClickListener {
                        goSearch(data.url, data.title)
                    }
                }
                bind {
                    // A null icon sets the default drawable directly, so a recycled row never
                    // keeps an earlier item's icon; a failed load also falls back to it.
                    if (data.icon != null) {
                        Glide.with(itemView.findViewById<ImageFilterView>(R.id.iv_icon).context)
                            .load(data.icon!!)
                            .error(R.drawable.ic_tab_icon)
                            .into(itemView.findViewById<ImageFilterView>(R.id.iv_icon))
                    } else {
                        itemView.findViewById<ImageFilterView>(R.id.iv_icon)
                            .setImageResource(R.drawable.ic_tab_icon)
                    }
                    itemView.findViewById<ThemeTextView>(R.id.tv_title).text = data.title
                    itemView.findViewById<ThemeTextView>(R.id.tv_url).text = data.displayUrl()
                    // A null or empty mark hides the label instead of showing a blank one.
                    if (data.mark.isNullOrEmpty()) {
                        itemView.findViewById<ThemeTextView>(R.id.tv_mark).visibility = View.GONE
                    } else {
                        itemView.findViewById<ThemeTextView>(R.id.tv_mark).visibility =
                            View.VISIBLE
                        itemView.findViewById<ThemeTextView>(R.id.tv_mark).text = data.mark
                    }
                }
            }
        }

        view_dismiss.setOnClickListener {
            hide()
        }

        // Each emission replaces the whole list and arms needScroll for the keyboard callback.
        viewModel.guess.observe(viewLifecycleOwner, {
            adapter.refresh(it)
            needScroll = true
            // Delayed 100 ms so the scroll runs after the refreshed items are laid out; a view
            // destroyed by then is not scrolled.
            recycler_view_guess.postDelayed({ recycler_view_guess?.scrollToPosition(0) }, 100)
        })

        // Asks for suggestions for empty input, so the list has content before anything is typed.
        viewModel.searchGuess("")

        // Only keyboard show and hide events are used; refreshHeight ignores height changes.
        KeyboardUtil.attach(requireActivity(), object : IPanelHeightTarget {
            override fun getHeight(): Int {
                return KeyboardUtil.getKeyboardHeight(requireContext())
            }

            override fun refreshHeight(panelHeight: Int) {
            }

            override fun onKeyboardShowing(isShowing: Boolean) {
                LogHelper.e("onKeyboardShowing", isShowing)
                // Scrolls only when a refresh is pending and the keyboard has just appeared, then
                // disarms.
                if (!needScroll) return
                if (isShowing) {
                    needScroll = false
                    recycler_view_guess.scrollToPosition(0)
                }
            }
        })

    }

    // If the host activity is not an InputObserver, nothing is saved or sent and the fragment is
    // only hidden. Example: a query made of sVisitUrl followed by "abc" becomes "abc" before
    // saving and sending.
    fun goSearch(query: String?, saveText: String? = null) {
        if (activity is InputObserver) {
            var url: String? = query
            // strip the "visit" prefix shown in the suggestion list
            if (url?.startsWith(sVisitUrl) == true) {
                url = url.substring(sVisitUrl.length)
            }
            // A null query is neither saved nor recorded; the activity still gets it, as "", and
            // the fragment still hides.
            if (url != null) {
                viewModel.saveInputText(saveText ?: url)
                viewModel.recordToServer(url)
            }
            (activity as InputObserver).enterUrlOrWord(url ?: "")
        }
        hide()
    }

    // The adapter is cleared at once, so old suggestions are not shown when the fragment is shown
    // again.
    private fun hide() {
        et_input.clearFocus()
        imm.hideSoftInputFromWindow(et_input.windowToken, 0)
        (recycler_view_guess.adapter as RecyclerAdapter).clear()
        // The fragment is hidden 100 ms later, after focus is cleared and the keyboard is asked to
        // close; hiding it makes onHiddenChanged call onInputHide. A fragment detached by then is
        // left alone, and the hide still happens if the app was left meanwhile.
        et_input.postDelayed({
            val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
            fragmentTransaction?.hide(this)?.commitAllowingStateLoss()
        }, 100)
    }

    // On showing, the field is reloaded from the activity; a null, empty or incognito-page text
    // gives searchGuess an empty query.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // 将键盘弹出
            if (activity is InputObserver) {
                val searchText = (activity as InputObserver).getSearchText()
                setInputText(searchText)
                viewModel.searchGuess(if (isEmpty(searchText)) { "" } else { searchText!! })
            }
            // Posted so focus and the keyboard request run after the fragment becomes visible.
            et_input.post {
                et_input.requestFocus()
                imm.showSoftInput(et_input, 0)
            }
            // Dropping pooled rows and recoloring the view makes rows created from now on match
            // the current theme.
            if (view != null && activity != null) {
                recycler_view_guess.recycledViewPool.clear()
                NightModeColorUtils.changeColor(view!!, activity!!.theme)
            }
        } else {
            // Reached when hide() commits the transaction.
            if (activity is InputObserver) (activity as InputObserver).onInputHide()
        }
    }

    // Takes the activity's search text before any view exists; onViewCreated applies it through
    // setInputText.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InputObserver) {
            text = context.getSearchText()
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    // Keeps the field and the text property in step; selectAll lets the next keystroke replace the
    // whole text.
    private fun setInputText(text: String?) {
        this.text = text
        if (isEmpty(text)) {
            et_input.text?.clear()
        } else {
            et_input.apply {
                setText(text)
                selectAll()
            }
        }
    }

    // The incognito start page counts as empty, so its address never appears in the field.
    private fun isEmpty(text: String?): Boolean {
        return text.isNullOrEmpty() || text == "file:///android_asset/incognito.html"
    }

}
