/*
 * Lists stored host names in a paged RecyclerView and lets the user open, delete or reset their
 * permissions. onViewCreated wires the toolbar, builds the adapter, attaches load-more paging that
 * asks the view model for the next page, then restarts paging and appends each page the view model
 * publishes through notifyAdd. The row callbacks and the reset dialog read the adapter field, so
 * they depend on onViewCreated having set it first. Host details open as a child fragment inside
 * this fragment's own content container.
 */
package com.misaren.fbrowser.ui.setting.hostsetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R
import com.misaren.fbrowser.extension.add
import com.misaren.fbrowser.extension.loadmore

class HostPermissionsFragment : Fragment() {

    /**
     * Scoped to this fragment by viewModels(), so it outlives a view recreation while the list and
     * adapter do not.
     */
    internal val viewModel: HostPermissionsViewModel by viewModels()

    /**
     * Assigned in onViewCreated; the delete and reset callbacks use it to change rows without
     * reloading.
     */
    private lateinit var adapter: RecyclerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_host_permissions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        // The fragment's own toolbar is not the action bar: it carries the reset menu itself.
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.host_permission)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { onOptionsItemSelected(it) }

        // Each row's data is a single host name string.
        adapter = requireView().findViewById<RecyclerView>(R.id.recycler_view).setup(LinearLayoutManager(requireContext())) {
            renderItem<String> {
                res(R.layout.item_host_permissions) {
                    // Long press offers deleting the host's stored permissions
                    itemView.setOnLongClickListener {
                        PopupMenu(requireContext(), containerView.findViewById<TextView>(R.id.tv_host)).apply {
                            inflate(R.menu.host_permission_item)
                            setOnMenuItemClickListener {
                                if (it.itemId == R.id.menu_delete) {
                                    viewModel.deleteHost(data)
                                    // Storage is updated through the view model first, then only
                                    // this row is removed, so the rest of the list stays in place.
                                    adapter.remove(adapterPosition)
                                }
                                true
                            }
                        }.show()
                        // Returning true consumes the long press, so the row's click listener does
                        // not also open the detail.
                        true
                    }
                    itemView.setOnClickListener {
                        // The back-stack entry lets back navigation pop the detail and show the
                        // list again.
                        childFragmentManager.beginTransaction()
                            .addToBackStack(null)
                            .add(R.id.layout_content, HostPermissionDetailFragment.newInstance(data))
                            .commit()
                    }
                }

                bind {
                    containerView.findViewById<TextView>(R.id.tv_host).text = data
                }
            }
        }

        // Reaching the end of the list calls loadHosts, which publishes the next page through
        // notifyAdd.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).loadmore {
            setShowNoMoreEnabled(true)
            setListener(LoadMoreAdapter.OnLoadMoreListener { viewModel.loadHosts() })
        }

        // A view model kept through a recreation pages again for the new, empty list, which does
        // not take the last page the view model kept.
        viewModel.restart()
        // LiveData hands its current value to a new observer at once. Comparing by identity
        // against this captured value skips a page that was published before this view existed.
        val kept = viewModel.notifyAdd.value
        viewModel.notifyAdd.observe(viewLifecycleOwner) {
            // The flag is true when a page is shorter than viewModel.size. For example, 7 hosts
            // with a size of 20 gives true.
            if (it !== kept) requireView().findViewById<RecyclerView>(R.id.recycler_view).add(
                it,
                it.size < viewModel.size
            )
        }
    }

    override fun onDestroyView() {
        // Clears any detail views still left in the content container before the view is
        // destroyed.
        requireView().findViewById<FrameLayout>(R.id.layout_content).removeAllViews()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.host_permission, menu)
    }

    /**
     * Also reached from the toolbar listener, because the toolbar is not the action bar.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_reset) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.reset)
                .setMessage(R.string.reset_msg)
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    viewModel.deleteAll()
                    // Runs only after the user confirms, once the view model has deleted all
                    // entries.
                    adapter.clear()
                }
                .setNegativeButton(android.R.string.no, null)
                .show()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun newInstance(): HostPermissionsFragment = HostPermissionsFragment()
    }
}
