/*
 * Shows a centered, undimmed dialog that lists search engines as single-choice rows, with the
 * current engine checked. The selected index comes from the manager's event value. When that value
 * is null, it comes from the stored position instead. Engines load in a coroutine, and the adapter
 * is filled only if the fragment is still added. Tapping a row passes its position to the manager
 * and closes the dialog. On detach, the host is told only if it implements the dismiss listener.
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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.renderItem
import com.github.nukc.recycleradapter.dsl.setup
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.SearchEngine
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import kotlinx.android.synthetic.main.item_user_agent.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchSelectionDialogFragment : AppCompatDialogFragment() {

    companion object {

        fun show(manager: FragmentManager) {
            val dialog = SearchSelectionDialogFragment()
            dialog.show(manager, "search_engine")
        }

    }

    private lateinit var adapter: RecyclerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_agent_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rows are matched by list position, so this index must follow the order that getEngines
        // returns; for example, 2 checks the third row.
        val selectedPosition = SearchEngineManager.getInstance().event.value
            ?: SharedPreferenceBrowserStorage.getInstance().searchEnginePosition

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        adapter = recyclerView.setup(LinearLayoutManager(requireContext())) {
            renderItem<SearchEngine> {
                res(R.layout.item_user_agent) {
                    itemView.setOnClickListener {
                        // The row's adapter position serves as the engine index, the same
                        // numbering that selectedPosition is compared against.
                        SearchEngineManager.changeEngine(adapterPosition)
                        dismiss()
                    }
                }
                bind {
                    // The user-agent item layout is reused here, and its checked text view shows
                    // the engine name.
                    ctv_user_agent.text = data.name
                    ctv_user_agent.isChecked = selectedPosition == adapterPosition
                }
            }
        }

        lifecycleScope.launch {
            val engines = SearchEngineManager.getEngines()
            withContext(Dispatchers.Main) {
                // The load can finish after the dialog is gone, so a fragment that is no longer
                // added skips the refresh.
                if (isAdded) {
                    adapter.refresh(engines)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val window = requireDialog().window
        if (window != null) {
            val params = window.attributes
            // Clearing the dim flag leaves the page behind the dialog undimmed.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            params.gravity = Gravity.CENTER
        }
    }

    override fun onDetach() {
        // Only a host context that implements the listener is notified; any other host gets no
        // call.
        if (context is SearchSelectionDismissListener) {
            (context as SearchSelectionDismissListener).onSearchEngineDialogDetach()
        }
        super.onDetach()
    }
}
