/*
 * Shows the saved short video records in a paged RecyclerView, fed by the fragment-scoped
 * ShortVideoRecordsViewModel. onViewCreated sets up the toolbar, the adapter and the load-more
 * listener, then restarts paging and observes items, adding each new page to the recycler.
 * Deletions go to both the view model and the adapter, so the shown list changes without a reload.
 */
package com.misaren.fbrowser.ui.shortvideo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu

import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R
import com.misaren.fbrowser.aspect.OnEventReport
import com.misaren.fbrowser.data.model.ShortVideo
import com.misaren.fbrowser.extension.add
import com.misaren.fbrowser.extension.loadmore
import com.misaren.fbrowser.ui.base.BaseFragment
import com.misaren.fbrowser.utils.SystemBarHelper
import kotlinx.android.synthetic.main.fragment_short_video_records.view.*
import kotlinx.android.synthetic.main.item_short_video_record.view.*

class ShortVideoRecordsFragment :BaseFragment(){

    companion object {
        fun newInstance(): ShortVideoRecordsFragment {
            return ShortVideoRecordsFragment()
        }
    }

    // Scoped to the fragment through viewModels, so it outlives a recreated view; that is why
    // restart is called before items is observed below.
    val viewModel by viewModels<ShortVideoRecordsViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_short_video_records, container, false)
    }

    // Assigned by setup below; the click, long-click and delete-all handlers read it only when
    // they run, which is after that assignment.
    private lateinit var adapter: RecyclerAdapter
    private lateinit var loadMoreWrapper: LoadMoreWrapper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SystemBarHelper.setHeightAndPadding(requireContext(), requireView().toolbar)
        requireView().toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        requireView().toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().toolbar.inflateMenu(R.menu.short_video_record)
        requireView().toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.menu_delete_all) {
                //删除浏览记录
                val builder = MaterialAlertDialogBuilder(requireContext())
                builder.setMessage(R.string.title_delete_histories)
                builder.setPositiveButton(android.R.string.yes) { _, _ ->
                    viewModel.clean()
                    // The view model and the adapter are cleared separately, so the list empties
                    // at once without waiting for a new page.
                    adapter.clear()
                }
                builder.setNegativeButton(android.R.string.no, null)
                builder.show()
            }
            // Returning true marks every toolbar menu click as handled, not only delete-all.
            true
        }
        adapter  = requireView().recycler_view.setup(LinearLayoutManager(view.context)) {
            renderItem<ShortVideo> {
                res(R.layout.item_short_video_record) {
                    itemView.setOnClickListener(object : View.OnClickListener{
                        @OnEventReport(id = "short_video_record_item_click")
                        override fun onClick(v: View) {
                            // The whole loaded list and the tapped position go to the player, so
                            // it opens at this record and can move through the others.
                            ShortVideosPlayActivity.start(v.context, adapter.items as ArrayList<ShortVideo>, adapterPosition)
                        }
                    })
                    //删除
                    itemView.setOnLongClickListener {
                        val menu = PopupMenu(requireContext(), containerView.tv_title)
                        menu.inflate(R.menu.item_delete_option)
                        menu.setOnMenuItemClickListener {
                            if (it.itemId == R.id.menu_delete) {
                                // The record is removed in the view model by id and create_time,
                                // then from the adapter at the position read when the menu item is
                                // chosen.
                                viewModel.delete(data.id,data.create_time)
                                adapter.remove(adapterPosition)
                            }
                            true
                        }
                        menu.show()
                        // Returning true consumes the long press, so the click listener does not
                        // also open the player.
                        true
                    }
                }
                bind {
                    // A record with no cover shows the default image directly; Glide's error image
                    // handles covers that fail to load.
                    if (data.cover == null) {
                        containerView.iv_cover
                            .setImageResource(R.drawable.default_cover)
                    } else {
                        val ivCover: ImageView = containerView.iv_cover
                        Glide.with(ivCover.context).load(data.cover!!)
                            .error(R.drawable.default_cover)
                            .transform(CenterCrop())
                            .into(ivCover)
                    }
                    containerView.tv_title.text = data.title
                    containerView.tv_time.text = data.create_time
                }
            }
        }
        requireView().recycler_view.loadmore {
            loadMoreWrapper = this
            setShowNoMoreEnabled(true)
            setListener {
                // Pages are requested only while the fragment is attached and visible.
                if(isAdded && isVisible) {
                    viewModel.load()
                }
            }
        }
        // A view model kept through a recreation pages again for the new, empty list, which does
        // not take the last page the view model kept.
        viewModel.restart()
        // LiveData gives a new observer its current value when it starts; comparing by reference
        // with this kept value skips the old page, so it is not added twice.
        val kept = viewModel.items.value
        viewModel.items.observe(viewLifecycleOwner,{
            // The second argument is true only for a page of fewer than 18 items: 12 items give
            // true, 18 give false.
            if (it !== kept) requireView().recycler_view.add(it, it.size < 18)
        })
    }
}
