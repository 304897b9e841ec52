/*
 * Shows the stored permission grants for one host, passed in the fragment arguments, and lets the
 * user toggle a grant, delete one entry or reset the whole host. onCreate reads the host from the
 * arguments built by newInstance. onViewCreated then sets up the toolbar, a RecyclerAdapter whose
 * rows write their changes back through the view model, and a load-more listener that asks the
 * view model for data for this host. Loaded batches arrive through notifyAdd and are appended to
 * the list. Edits are sent to the view model and mirrored in the adapter directly, without
 * reloading the list.
 */
package com.misaren.fbrowser.ui.setting.hostsetting

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.PopupMenu
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.HostPermissions
import com.misaren.fbrowser.extension.add
import com.misaren.fbrowser.extension.loadmore
import com.misaren.fbrowser.ui.base.BaseFragment

/**
 * Bundle key shared by newInstance and onCreate; if the two differ, host stays null and the screen
 * stays blank.
 */
private const val ARG_HOST = "host"

class HostPermissionDetailFragment : BaseFragment() {
    /**
     * Null until onCreate reads the arguments, and still null if the fragment was created without
     * newInstance.
     */
    private var host: String? = null

    private val viewModel: HostPermissionsDetailViewModel by viewModels()

    /**
     * Assigned in onViewCreated after the toolbar listener is installed; it is only used from
     * clicks, which come after that assignment.
     */
    private lateinit var adapter: RecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            host = it.getString(ARG_HOST)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_host_permission_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a host nothing is set up, so the view stays empty. The `host!!` in the load
        // listener relies on this early return.
        if (host == null) return
        //init view
        requireView().findViewById<Toolbar>(R.id.toolbar).title = host
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // Closes this screen by popping its entry from the parent's child back stack.
            parentFragmentManager.popBackStack()
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.host_permission)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            if (it.itemId == R.id.menu_reset) {
                // host is already non-null at this point; let captures it as a val for the dialog
                // lambda.
                host?.let { currentHost ->
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.reset)
                        .setMessage(R.string.reset_msg)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            viewModel.deleteHost(currentHost)
                            // Empties the visible rows at once so the list matches the deletion
                            // without waiting for a reload.
                            adapter.clear()
                        }
                        .setNegativeButton(android.R.string.no, null)
                        .show()
                }
            }
            // Returning true marks every menu click as handled, including items other than reset.
            true
        }

        //init recycler view
        adapter = requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .setup(LinearLayoutManager(requireContext())) {
                renderItem<HostPermissions> {
                    res(R.layout.item_host_permissions_detail) {
                        containerView.findViewById<Switch>(R.id.switch_grant)
                            .setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                                // only react to user changes, not to rebinding
                                if (buttonView.isPressed) {
                                    // Mutates the bound item in place so that a later rebind shows
                                    // the new state, then hands the item to the view model.
                                    data.grant = isChecked
                                    viewModel.update(data)
                                }
                            }
                        itemView.setOnLongClickListener {
                            PopupMenu(
                                requireContext(),
                                containerView.findViewById(R.id.tv_permission)
                            ).apply {
                                inflate(R.menu.host_permission_item)
                                setOnMenuItemClickListener {
                                    if (it.itemId == R.id.menu_delete) {
                                        viewModel.delete(data)
                                        // adapterPosition is read when the menu item is clicked,
                                        // so the row that is removed is the one that was
                                        // long-pressed.
                                        adapter.remove(adapterPosition)
                                    }
                                    true
                                }
                                show()
                            }
                            // Returning true consumes the long press.
                            true
                        }
                    }
                    // Runs on every bind and rebind. Setting isChecked here fires the change
                    // listener, which the isPressed check ignores.
                    bind {
                        containerView.findViewById<TextView>(R.id.tv_permission).text =
                            getPermissionName(data.permission)
                        containerView.findViewById<Switch>(R.id.switch_grant).isChecked =
                            data.grant
                    }
                }
            }

        requireView().findViewById<RecyclerView>(R.id.recycler_view).loadmore {
            setShowNoMoreEnabled(true)
            setListener {
                // `host` is non-null here because of the early return above.
                viewModel.load(host!!)
            }
        }

        // Appends each batch posted by the view model. The second argument is true when the batch
        // has fewer items than viewModel.size; for example, 3 items with a size of 20 gives true.
        viewModel.notifyAdd.observe(viewLifecycleOwner) {
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .add(it, it.size < viewModel.size)
        }
    }

    companion object {
        /**
         * @return A new instance of fragment HostPermissionDetailFragment.
         */
        @JvmStatic
        fun newInstance(host: String) = HostPermissionDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_HOST, host)
            }
        }
    }

    /**
     * Maps known permission and permission-group constants to fixed display labels. The camera
     * group and the camera permission share one label, and any other string is shown unchanged.
     */
    private fun getPermissionName(permission:String):String
    {
        return when(permission)
        {
            Manifest.permission.ACCESS_FINE_LOCATION -> "获取位置"
            Manifest.permission_group.CAMERA, Manifest.permission.CAMERA -> "照相机"
            Manifest.permission.READ_EXTERNAL_STORAGE -> "读取外部存储器"
            Manifest.permission.ACCESS_COARSE_LOCATION -> "获取粗略定位"
            Manifest.permission_group.LOCATION -> "位置"
            Manifest.permission_group.STORAGE -> "存储"
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> "写外部存储器"
            Manifest.permission_group.MICROPHONE -> "麦克风"
            Manifest.permission.RECORD_AUDIO -> "录音"
            else -> permission
        }
    }
}
