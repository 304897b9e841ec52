/*
 * Renders one category's UrlItems with a load-more footer that calls the view model's load for
 * each page. Pages arrive through the items LiveData and are appended. A failure arrives through
 * failed and puts the footer into its failed state. Both observers follow the view's lifecycle.
 */
package com.misaren.fbrowser.ui.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper
import com.github.nukc.recycleradapter.dsl.setup
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.UrlItem
import com.misaren.fbrowser.extension.add
import com.misaren.fbrowser.extension.loadmore
import kotlinx.android.synthetic.main.item_navigation_url.*
import me.drakeet.floo.Floo

/**
 * One category's sites, a page at a time; a tap opens the site and counts the click.
 */
class NavigationUrlFragment : Fragment() {

    companion object {
        private const val CATEGORY_ID = "category_id"

        /**
         * The id travels in the arguments bundle, which is restored with a recreated fragment, and
         * is read back in onViewCreated.
         */
        fun newInstance(categoryId: Int) = NavigationUrlFragment().apply {
            arguments = Bundle().apply { putInt(CATEGORY_ID, categoryId) }
        }
    }

    private val viewModel: NavigationUrlViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_navigation_url, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val categoryId = requireArguments().getInt(CATEGORY_ID)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setup(LinearLayoutManager(requireContext())) {
            renderItem<UrlItem> {
                res(R.layout.item_navigation_url) {
                    itemView.setOnClickListener {
                        // The click is counted first, then the url is opened and the host activity
                        // is finished.
                        viewModel.clickNavigation(data.id)
                        Floo.navigation(requireContext(), data.url).start()
                        requireActivity().finish()
                    }
                }
                bind {
                    tv_title.text = data.title
                    tv_url.text = data.displayUrl()
                    // When the icon fails to load, the default quick icon is shown instead.
                    Glide.with(iv_icon.context).load(data.icon).error(R.drawable.ic_quick_default).into(iv_icon)
                }
            }
        }
        // The footer asks for each next page; after a failed one it offers a retry.
        lateinit var wrapper: LoadMoreWrapper
        recyclerView.loadmore {
            wrapper = this
            setShowNoMoreEnabled(true)
            setListener { viewModel.load(categoryId) }
        }
        // The second argument is true for a page of fewer than 18 items, with a null list counting
        // as 0: 12 items give true, 18 give false.
        viewModel.items.observe(viewLifecycleOwner) { recyclerView.add(it, (it?.size ?: 0) < 18) }
        // This reads wrapper, so it depends on the loadmore block having assigned it.
        viewModel.failed.observe(viewLifecycleOwner) { wrapper.setLoadFailed(true) }
    }
}
