/*
 * Shows short videos in a three-column grid, optionally filtered by a category id taken from the
 * fragment arguments. onCreate reads the id, onCreateView inflates the layout and attaches a
 * StateView, and onViewCreated wires the adapter, the load-more footer, the retry button and two
 * LiveData observers. The load-more listener and the retry button both call viewModel.load with
 * the category id. Batches from viewModel.items are appended to the list, and signals from
 * viewModel.failed switch to either a full retry screen or a failed footer.
 */
package com.misaren.fbrowser.ui.shortvideo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter
import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.setup
import com.github.nukc.stateview.StateView
import com.misaren.fbrowser.R
import com.misaren.fbrowser.aspect.OnEventReport
import com.misaren.fbrowser.data.model.ShortVideo
import com.misaren.fbrowser.extension.add
import com.misaren.fbrowser.extension.loadmore
import com.misaren.fbrowser.ui.base.BaseFragment
import kotlin.jvm.JvmStatic

/**
 * Bundle key for the category id; it is only written when an id is given.
 */
private const val ARG_CATEGORY_ID = "category_id"

class ShortVideoListFragment : BaseFragment() {
    private val viewModel by viewModels<ShortVideoListViewModel>()

    private lateinit var adapter: RecyclerAdapter
    private lateinit var loadMoreWrapper: LoadMoreWrapper
    private lateinit var stateView: StateView

    /**
     * Null means no category, and it is passed to viewModel.load as is.
     */
    private var categoryId: Int? = null

    companion object {
        @JvmStatic
        fun newInstance(categoryId: Int?) = ShortVideoListFragment().apply {
            arguments = Bundle().apply {
                // With no key stored, onCreate's default of 0 turns into null, so both a missing
                // key and a stored 0 mean no category.
                if (categoryId != null) {
                    putInt(ARG_CATEGORY_ID, categoryId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // 0 stands for "no category"
            val storedId = it.getInt(ARG_CATEGORY_ID, 0)
            categoryId = if (storedId != 0) storedId else null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_short_video_list, container, false)
        // StateView.inject attaches the loading, content and retry states to this view;
        // onViewCreated relies on this field being set here.
        stateView = StateView.inject(view!!)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = requireView().findViewById<RecyclerView>(R.id.recycler_view).setup(
            GridLayoutManager(view.context, 3)
        ) {
            renderItem<ShortVideo> {
                res(R.layout.item_short_video_list) {
                    itemView.setOnClickListener(object : View.OnClickListener {
                        @OnEventReport(id = "short_video_list_item_click")
                        override fun onClick(v: View) {
                            // Passes the adapter's whole current list, cast to ArrayList, plus
                            // this holder's position, so the player opens at the tapped video.
                            ShortVideosPlayActivity.start(
                                v.context,
                                adapter.items as ArrayList<ShortVideo>,
                                adapterPosition
                            )
                        }
                    })
                }
                bind {
                    // A null cover goes straight to the default drawable; Glide also falls back to
                    // it if loading the URL fails.
                    if (data.cover == null) {
                        itemView.findViewById<ImageView>(R.id.iv_cover).setImageResource(R.drawable.default_cover)
                    } else {
                        val ivCover = itemView.findViewById<ImageView>(R.id.iv_cover)
                        Glide.with(ivCover.context)
                            .load(data.cover!!)
                            .error(R.drawable.default_cover)
                            .transform(CenterCrop())
                            .into(ivCover)
                    }
                    itemView.findViewById<TextView>(R.id.tv_title).text = data.title
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).loadmore {
            // Kept so the failure observer can mark the footer as failed later.
            loadMoreWrapper = this
            setShowNoMoreEnabled(true)
            setListener(object : LoadMoreAdapter.OnLoadMoreListener{
                override fun onLoadMore(enabled: LoadMoreAdapter.Enabled) {
                    // Skips loading while the fragment is detached or hidden.
                    if (isAdded && isVisible) {
                        viewModel.load(categoryId)
                    }
                }
            })
        }
        // The loading state stays until the first batch or the first failure arrives.
        stateView.showLoading()
        stateView.setOnRetryClickListener(object : StateView.OnRetryClickListener{
            override fun onRetryClick() {
                viewModel.load(categoryId)
            }
        })
        viewModel.items.observe(viewLifecycleOwner, object : Observer<List<ShortVideo>>{
            override fun onChanged(items: List<ShortVideo>) {
                // Only the first delivery into an empty list replaces the loading or retry state
                // with the content.
                if (adapter.items.isEmpty()) {
                    stateView.showContent()
                }
                // The flag is true for a batch under 18 items, so 12 items gives true and 18 gives
                // false.
                requireView().findViewById<RecyclerView>(R.id.recycler_view).add(items, items.size < 18)
            }
        })
        viewModel.failed.observe(viewLifecycleOwner, object : Observer<Unit>{
            override fun onChanged(unit: Unit?) {
                // With nothing shown yet, the retry screen appears and its button calls load
                // again; otherwise only the load-more footer reports the failure.
                if (adapter.items.isEmpty()) {
                    stateView.showRetry()
                } else {
                    loadMoreWrapper.setLoadFailed(true)
                }
            }
        })
    }
}
