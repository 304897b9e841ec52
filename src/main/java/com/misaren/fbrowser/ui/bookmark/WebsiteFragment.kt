/*
 * Shows a scrollable list of website groups and single sites, plus a search overlay with its own
 * list. onActivityCreated wires everything: it builds both adapters, hooks the input field to the
 * view model's search, and observes three LiveData streams. The result stream appends to the main
 * list, notifySearchAdd appends to the search list, and notifySearchRefresh replaces it.
 * Home-quick add and delete events flip the isHomeQuick flag on matching sites inside groups.
 * lazyLoad then attaches load-more behaviour to both lists, and back presses close the search
 * overlay before finishing the activity.
 */
package com.misaren.fbrowser.ui.bookmark

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.setup
import com.misaren.eventbus.receiveEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.data.model.WebsiteEntity
import com.misaren.fbrowser.data.model.WebsiteGroup
import com.misaren.fbrowser.extension.add
import com.misaren.fbrowser.extension.clear
import com.misaren.fbrowser.extension.decodeStream
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.extension.loadmore
import com.misaren.fbrowser.ui.base.LazyFragment
import com.misaren.fbrowser.ui.homequick.HomeQuickFragment
import kotlinx.android.synthetic.main.fragment_website.*

class WebsiteFragment : LazyFragment() {

    // Obtained through viewModels(), so it is scoped to this fragment. Its LiveData streams are
    // the only source of rows for both lists.
    internal val viewModel: WebsiteViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_website, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Falls back to false when the argument key is absent. requireArguments throws if the
        // fragment was created with no arguments bundle.
        viewModel.addModel = requireArguments().getBoolean(WebsiteActivity.MODEL_ADD_HOMEQUICK, false)

        // Both this view and tv_custom open the same dialog under the tag "addQuick", shown
        // through the child fragment manager.
        tv_custom_main.setOnClickListener {
            HomeQuickFragment.newInstance()
                .show(childFragmentManager, "addQuick")
        }

        tv_custom.setOnClickListener {
            HomeQuickFragment.newInstance()
                .show(childFragmentManager, "addQuick")
        }
        // 5dp is converted to pixels once here. The value is reused as the inset padding around
        // icons fetched by URL.
        val paddingVertical = 5f.dp.toInt()
        val paddingHorizontal = 5f.dp.toInt()

        adapter = recycler_view.setup(LinearLayoutManager(requireActivity())) {
            // The server's groups of sites, each with its grid of sites.
            ExpandItemBuilder(this@WebsiteFragment, paddingHorizontal, paddingVertical)(this)
            renderItem<WebsiteEntity> {
                res(R.layout.item_website_entity)
                bind {
                    val item = data
                    val nameView = containerView.findViewById<TextView>(R.id.tv_name)
                    val urlView = containerView.findViewById<TextView>(R.id.tv_url_name)
                    val imageView = containerView.findViewById<AppCompatImageView>(R.id.iv_site_icon)

                    // Stored icon bytes are decoded straight into a bitmap. The !! is needed
                    // because the null check on item.icon does not smart-cast inside the apply
                    // block.
                    if (item.icon != null) {
                        item.apply {
                            urlView.text = url
                            nameView.text = name
                            imageView.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon!!.size))
                        }
                    } else {
                        nameView.text = item.name
                        urlView.text = item.url

                        // The URL is recorded as a tag on both views before decodeStream runs. Its
                        // lambda then pads the image view by 5dp and gives it a white background
                        // with 10dp rounded corners.
                        nameView.tag = item.url
                        imageView.setTag(R.id.tag_decode_cache, item.url)
                        imageView.decodeStream(item.url) {
                            setPadding(
                                paddingHorizontal, paddingVertical,
                                paddingHorizontal, paddingVertical
                            )
                            val drawable = GradientDrawable()
                            drawable.shape = GradientDrawable.RECTANGLE
                            drawable.setColor(Color.WHITE)
                            drawable.cornerRadius = 10f.dp
                            background = drawable
                        }
                    }
                }
            }
        }

        searchAdapter = trv_search.setup(LinearLayoutManager(requireActivity()), SearchItemBuilder(this))

        et_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Blank text hides the clear icon and empties the search list but leaves cl_search
            // visible. Any other text starts a search with the trimmed value on every edit.
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isBlank()) {
                    iv_close_clear.visibility = View.GONE
                    trv_search.clear()
                } else {
                    viewModel.searchWebsite(s.toString().trim())
                    iv_close_clear.visibility = View.VISIBLE
                }
            }
        })

        iv_close_clear.setOnClickListener {
            hideSearch()
        }

        cl_search.setOnClickListener {
            hideSearch()
        }

        // Both the IME search action and an Enter key event are consumed by returning true, even
        // when the text is empty and no search runs. Other actions return false, so default
        // handling continues.
        et_input.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (!TextUtils.isEmpty(et_input.text.toString().trim())) {
                    viewModel.searchWebsite(et_input.text.toString().trim())
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        viewModel.result.observe(viewLifecycleOwner, Observer {
            recycler_view.add(it)
        })

        viewModel.notifySearchAdd.observe(viewLifecycleOwner, Observer {
            cl_search.visibility = View.VISIBLE
            // The second argument is true for a short page. For example, 12 results gives true and
            // 20 results gives false.
            trv_search.add(it, it.size < 20)
        })

        viewModel.notifySearchRefresh.observe(viewLifecycleOwner, Observer {
            cl_search.visibility = View.VISIBLE
            // Replaces the search list's items rather than appending, unlike notifySearchAdd.
            searchAdapter.refresh(it)
            Log.e(TAG, "notifySearchRefresh: ${it.size}")
        })

        // The event is dropped, not deferred, while the list scrolls or computes layout. Only
        // sites nested in a WebsiteGroup are matched by URL; standalone WebsiteEntity rows keep
        // their flag. notifyDataSetChanged then rebinds every row.
        viewLifecycleOwner.receiveEvent<HomeQuick>("add_to_home_quick") { quick ->
            if (recycler_view.scrollState != RecyclerView.SCROLL_STATE_IDLE) return@receiveEvent
            //判断RecyclerView是否正在计算布局，如果正在计算布局，则不更新数据
            if (!recycler_view.isComputingLayout) {
                adapter.items.forEachIndexed { index, entity ->
                    if (entity is WebsiteGroup) {
                        entity.urls?.forEach {
                            if (quick.url == it.url) {
                                it.isHomeQuick = true
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            }
        }

        // Mirrors the add handler: every grouped site whose URL equals the event string is
        // unmarked. The same scroll and layout guards apply.
        viewLifecycleOwner.receiveEvent<String>("delete_home_quick") { url ->
            if (recycler_view.scrollState != RecyclerView.SCROLL_STATE_IDLE) return@receiveEvent
            //判断RecyclerView是否正在计算布局，如果正在计算布局，则不更新数据
            if (!recycler_view.isComputingLayout) {
                adapter.items.forEachIndexed { index, entity ->
                    if (entity is WebsiteGroup) {
                        entity.urls?.forEach {
                            if (it.url == url) {
                                it.isHomeQuick = false
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            }
        }
        // The callback is tied to the view's lifecycle, so it is removed when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressed)
    }

    // Clearing the text fires afterTextChanged with blank input, which hides the clear icon and
    // empties the search results before the overlay is hidden.
    private fun hideSearch() {
        //清除输入框中的文本
        et_input.setText(null)
        if (cl_search.visibility == View.VISIBLE) {
            cl_search.visibility = View.GONE
        }
    }

    // The callback is enabled from creation. It finishes the activity only when the search overlay
    // is not showing.
    private val onBackPressed = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (cl_search.visibility != View.VISIBLE) {
                requireActivity().finish()
            } else {
                hideSearch()
            }
        }

    }

    override fun lazyLoad() {
        recycler_view.loadmore(RecommendLoadMoreConfig(this))

        trv_search.loadmore(SearchLoadMoreConfig(this))
    }

    // Assigned in onActivityCreated. Reading it earlier throws
    // UninitializedPropertyAccessException, and the home-quick event handlers depend on it.
    lateinit var adapter: RecyclerAdapter

    private lateinit var searchAdapter: RecyclerAdapter

}
