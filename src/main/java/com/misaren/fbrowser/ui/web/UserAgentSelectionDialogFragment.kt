/*
 * show packs the agents into the arguments as a parcelable list. The view reads them back and
 * ticks the entry whose ua equals the stored user agent; a tap stores that ua and dismisses.
 * onStart centres the window without dimming, and onDetach tells a host that implements
 * UserAgentSelectionDismissListener.
 */
package com.misaren.fbrowser.ui.web

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.recycleradapter.dsl.setup
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.WebUserAgent
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import kotlinx.android.synthetic.main.item_user_agent.*

/**
 * Lists the user agents; the one picked becomes the browser's user agent (null is the default).
 */
class UserAgentSelectionDialogFragment : AppCompatDialogFragment() {

    companion object {
        private const val ARG_USER_AGENTS = "user_agents"

        fun show(userAgents: List<WebUserAgent>, manager: FragmentManager) {
            val dialog = UserAgentSelectionDialogFragment()
            // putParcelableArrayList takes an ArrayList, so the list is copied into one.
            dialog.arguments = Bundle().apply { putParcelableArrayList(ARG_USER_AGENTS, ArrayList(userAgents)) }
            dialog.show(manager, "user_agent")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_agent_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val storage = SharedPreferenceBrowserStorage.getInstance()
        // This is read once, so the tick reflects the value when the view was created.
        val current = storage.userAgent
        // Missing arguments give an empty list rather than a crash.
        val userAgents = requireArguments().getParcelableArrayList<WebUserAgent>(ARG_USER_AGENTS) ?: arrayListOf()
        view.findViewById<RecyclerView>(R.id.recycler_view).setup(LinearLayoutManager(requireContext())) {
            renderItem<WebUserAgent> {
                res(R.layout.item_user_agent) {
                    itemView.setOnClickListener {
                        storage.userAgent = data.ua
                        dismiss()
                    }
                }
                bind {
                    ctv_user_agent.text = data.platform
                    // A null ua matches a null stored value, so the default entry is ticked when
                    // no agent is set.
                    ctv_user_agent.isChecked = data.ua == current
                }
            }
        }.refresh(userAgents)
    }

    override fun onStart() {
        super.onStart()
        // The window may be null, in which case nothing is changed.
        requireDialog().window?.let {
            it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            it.attributes.gravity = Gravity.CENTER
        }
    }

    // This runs on every detach, whether after a pick or otherwise; a context that doesn't
    // implement the listener is skipped.
    override fun onDetach() {
        (context as? UserAgentSelectionDismissListener)?.onUserAgentDialogDetach()
        super.onDetach()
    }
}
