/*
 * Shows the browsing history as a paged list in which a row can be opened, deleted or toggled as a
 * home quick entry. Pages come from HistoryViewModel through its histories LiveData, and the
 * load-more listener set in lazyLoad asks the ViewModel for the next page. The ViewModel's clear
 * LiveData empties the list. Event-bus messages keyed "delete_history", "add_to_home_quick" and
 * "delete_home_quick" start a bulk delete or update the shortcut icon of matching rows in place.
 */
package com.misaren.fbrowser.ui.bookmark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.ProviderDsl
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.eventbus.receiveEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.BrowsingHistory
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.extension.add
import com.misaren.fbrowser.extension.clear
import com.misaren.fbrowser.extension.loadmore
import com.misaren.fbrowser.ui.base.LazyFragment
import com.misaren.fbrowser.ui.homequick.HomeQuickRepository
import kotlinx.android.synthetic.main.dialog_history_delete.view.*
import kotlinx.android.synthetic.main.fragment_history.view.*
import kotlinx.android.synthetic.main.item_history_url.*
import kotlinx.coroutines.launch
import me.drakeet.floo.Floo

class HistoryFragment : LazyFragment() {

    val viewModel: HistoryViewModel by viewModels()
    private lateinit var adapter: RecyclerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws if the fragment has no arguments; the flag decides in the bind block whether rows
        // show the add icon.
        viewModel.addModel = requireArguments().getBoolean(WebsiteActivity.MODEL_ADD_HOMEQUICK)

        adapter = view!!.recycler_view.setup(LinearLayoutManager(requireActivity())) {
            val dsl = ProviderDsl<BrowsingHistory>(BrowsingHistory::class.java)
            dsl.res(R.layout.item_history_url) {
                itemView.setOnClickListener {
                    // Opens the row's url and then closes the hosting activity, so history is left
                    // for the opened page.
                    Floo.navigation(requireContext(), data.url).start()
                    requireActivity().finish()
                }
                itemView.setOnLongClickListener {
                    PopupMenu(requireActivity(), tv_title).apply {
                        inflate(R.menu.history_item)
                        setOnMenuItemClickListener {
                            if (it.itemId == R.id.menu_delete) {
                                viewModel.delete(data)
                                // The ViewModel deletes the record while the row is removed at its
                                // adapter position, so the list updates without a reload.
                                adapter.remove(adapterPosition)
                            }
                            false
                        }
                    }.show()
                    // Returning true consumes the long press, so the plain click listener does not
                    // also navigate.
                    true
                }
                iv_add.setOnClickListener {
                    lifecycleScope.launch {
                        // exist returns a count, so any value above zero means the url is already
                        // a quick entry and the tap removes it; otherwise the tap adds it with the
                        // row's title. The icon is not changed here; it follows isHomeQuick, which
                        // the event listeners below set.
                        if (AppDatabase.getInstance().homeQuickDao().exist(data.url) > 0) {
                            HomeQuickRepository.deleteHomeQuick(lifecycleScope, data.url)
                        } else {
                            HomeQuickRepository.addToHomeQuick(lifecycleScope, data.title, data.url)
                        }
                    }
                }
            }
            dsl.bind {
                tv_title.text = data.title
                tv_url.text = data.url
                // With addModel true and isHomeQuick false the row shows ic_web_add; with addModel
                // false the icon is INVISIBLE and still takes its space, so rows keep one layout.
                if (viewModel.addModel) {
                    if (data.isHomeQuick) {
                        iv_add.setImageResource(R.drawable.ic_web_added)
                    } else {
                        iv_add.setImageResource(R.drawable.ic_web_add)
                    }
                    iv_add.visibility = View.VISIBLE
                } else {
                    iv_add.visibility = View.INVISIBLE
                }
            }
            builder.register(dsl.build())
        }

        viewModel.histories.observe(viewLifecycleOwner) {
            // The flag is true when a page holds fewer than 20 items; for example, 12 items or a
            // null list counted as 0 both pass true.
            view!!.recycler_view.add(it, (it?.size ?: 0) < 20)
        }
        viewModel.clear.observe(viewLifecycleOwner) {
            view!!.recycler_view.clear()
        }

        // Only a true payload opens the confirm dialog; confirm runs the bulk delete and closes
        // it, cancel only closes it.
        viewLifecycleOwner.receiveEvent<Boolean>("delete_history") {
            if (it) {
                val confirmView = View.inflate(requireActivity(), R.layout.dialog_history_delete, null)
                val dialog = MaterialAlertDialogBuilder(requireActivity())
                    .setView(confirmView)
                    .show()
                with(confirmView) {
                    btn_confirm.setOnClickListener {
                        viewModel.deletes()
                        dialog.dismiss()
                    }
                    btn_cancel.setOnClickListener { dialog.dismiss() }
                }
            }
        }

        /**
         * 侦听首页快捷添加事件
         */
        viewLifecycleOwner.receiveEvent<HomeQuick>("add_to_home_quick") {
            // The update runs only when the list is idle and not laying out; otherwise the event
            // is skipped and the rows keep their old icon until they are bound again.
            if (view!!.recycler_view.scrollState == RecyclerView.SCROLL_STATE_IDLE &&
                !view!!.recycler_view.isComputingLayout
            ) {
                // Every row with the same url is marked, duplicates included, and each is changed
                // in place at its index.
                adapter.items.forEachIndexed { index, data ->
                    if (data is BrowsingHistory) {
                        if (it.url == data.url) {
                            data.isHomeQuick = true
                            adapter.change(index, data)
                        }
                    }
                }
            }
        }

        /**
         * 侦听首页快捷删除事件
         */
        viewLifecycleOwner.receiveEvent<String>("delete_home_quick") {
            if (view!!.recycler_view.scrollState == RecyclerView.SCROLL_STATE_IDLE &&
                !view!!.recycler_view.isComputingLayout
            ) {
                // The payload is just the url; matching rows are unmarked in the same way.
                adapter.items.forEachIndexed { index, data ->
                    if (data is BrowsingHistory) {
                        if (it == data.url) {
                            data.isHomeQuick = false
                            adapter.change(index, data)
                        }
                    }
                }
            }
        }
    }

    override fun lazyLoad() {
        super.lazyLoad()
        // Each load-more request calls loadHistories, and the new page comes back through the
        // histories observer set in onActivityCreated.
        view!!.recycler_view.loadmore {
            setShowNoMoreEnabled(true)
            setListener {
                viewModel.loadHistories()
            }
        }
    }
}
