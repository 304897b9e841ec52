/*
 * Shows stored HostOpenSchemePrompt records (a host, an optional scheme and a prompt flag) as a
 * paged list backed by HostOpenSchemeViewModel. The view model publishes each batch through
 * notifyAdd, and the load-more listener asks it for the next batch. The adapter built in
 * onViewCreated is shared with the row delete and menu reset handlers. Each of those handlers
 * first changes the view model and then edits the adapter directly, without reloading the list.
 * Switch toggles write the changed record back through viewModel.update.
 */
package com.misaren.fbrowser.ui.setting.hostsetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.ProviderDsl
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.HostOpenSchemePrompt
import com.misaren.fbrowser.extension.add
import com.misaren.fbrowser.extension.loadmore
import com.misaren.fbrowser.ui.base.BaseFragment

class HostOpenSchemeFragment : BaseFragment() {

    private val viewModel by viewModels<HostOpenSchemeViewModel>()
    /**
     * Assigned in onViewCreated. The delete and reset handlers use it, so reaching them before the
     * view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: RecyclerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_host_open_scheme, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        // The fragment's own toolbar is not the action bar: it carries the reset menu itself.
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.host_permission)
        // Toolbar clicks go to onOptionsItemSelected, so reset is handled in one place whether it
        // comes from the toolbar or the options menu.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { onOptionsItemSelected(it) }
        adapter = requireView().findViewById<RecyclerView>(R.id.recycler_view).setup(
            LinearLayoutManager(requireContext())
        ) {
            builder.register(
                ProviderDsl<HostOpenSchemePrompt>(HostOpenSchemePrompt::class.java).apply {
                    res(R.layout.item_host_open_scheme) {
                        // The listener is set once per created row in res, not in bind, so
                        // recycling a row does not stack extra listeners.
                        containerView.findViewById<Switch>(R.id.switch_prompt)
                            .setOnCheckedChangeListener { buttonView, isChecked ->
                                // Only user toggles are saved, not changes made while binding
                                if (buttonView.isPressed) {
                                    // The bound record is changed in place, so a later rebind of
                                    // this row shows the new flag before the view model is asked
                                    // to store it.
                                    data.prompt = isChecked
                                    viewModel.update(data)
                                }
                            }
                        itemView.setOnLongClickListener {
                            PopupMenu(
                                requireContext(),
                                containerView.findViewById<TextView>(R.id.tv_host)
                            ).apply {
                                inflate(R.menu.host_permission_item)
                                setOnMenuItemClickListener { item: MenuItem ->
                                    if (item.itemId == R.id.menu_delete) {
                                        viewModel.delete(data)
                                        // The row is removed from the adapter by its current
                                        // position, so the list updates without loading again from
                                        // the view model.
                                        adapter.remove(adapterPosition)
                                    }
                                    // Every popup item counts as handled, although only delete
                                    // does anything.
                                    true
                                }
                                show()
                            }
                            // Returning true consumes the long press, so no plain click follows
                            // it.
                            true
                        }
                    }
                    bind {
                        containerView.findViewById<TextView>(R.id.tv_host).text =
                            data.host
                        containerView.findViewById<Switch>(R.id.switch_prompt).isChecked =
                            data.prompt
                        // GONE frees the label's space when there is no scheme. The else branch
                        // sets VISIBLE again because a recycled row may have been hidden by an
                        // earlier item.
                        if (data.scheme == null) {
                            containerView.findViewById<TextView>(R.id.tv_scheme).visibility =
                                View.GONE
                        } else {
                            containerView.findViewById<TextView>(R.id.tv_scheme)
                                .apply {
                                    visibility = View.VISIBLE
                                    text = "scheme: ${data.scheme}"
                                }
                        }
                    }
                }.build()
            )
        }
        // The footer can show that no more items exist. Each time the list nears its end, the
        // listener asks the view model for another batch.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).loadmore {
            setShowNoMoreEnabled(true)
            setListener {
                viewModel.load()
            }
        }
        // Each loaded batch is appended to the list. The flag is true when the batch is shorter
        // than viewModel.size, e.g. 7 items against a size of 20, and false for a full batch of
        // 20. A view model kept through a recreation pages again for the new, empty list, which
        // does not take the last batch the view model kept.
        viewModel.restart()
        // This holds the batch LiveData already has before the observer is added, because observe
        // replays the current value straight away.
        val kept = viewModel.notifyAdd.value
        // The check compares identity, so only that replayed object is skipped. A new batch is
        // still appended even if it equals the kept one.
        viewModel.notifyAdd.observe(viewLifecycleOwner, { data ->
            if (data !== kept) requireView().findViewById<RecyclerView>(R.id.recycler_view).add(
                data,
                data.size < viewModel.size
            )
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflates the same menu that the toolbar uses, so both menus lead to the reset branch
        // below.
        inflater.inflate(R.menu.host_permission, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Nothing is deleted until the user confirms. Yes erases every stored record and then
        // empties the adapter, and no just closes the dialog.
        if (item.itemId == R.id.menu_reset) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.reset)
                .setMessage(R.string.reset_msg)
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    viewModel.deleteAll()
                    adapter.clear()
                }
                .setNegativeButton(android.R.string.no, null)
                .show()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun newInstance(): HostOpenSchemeFragment {
            // Creates the fragment with no arguments, because it needs none.
            return HostOpenSchemeFragment()
        }
    }
}
