/*
 * Shows one folder level of bookmarks and sub-folders in a RecyclerView, backed by a
 * fragment-scoped BookmarkViewModel. onActivityCreated wires the buttons to view model calls and
 * observes its LiveData to add, clear, refresh or insert adapter rows. The first page only loads
 * when the LazyFragment base calls lazyLoad. Bus events open the create dialogs or flip
 * isHomeQuick on matching rows, and the view model's selections open a bottom-sheet menu. Each
 * dialog is shown first and then handed to a listener object, which receives the fragment, the
 * input fields and the target data or a shared folder reference.
 */
package com.misaren.fbrowser.ui.bookmark

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.misaren.eventbus.receiveEvent
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.data.model.MenuOption
import com.misaren.fbrowser.extension.add
import com.misaren.fbrowser.extension.clear
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.extension.loadmore
import com.misaren.fbrowser.ui.base.LazyFragment
import com.misaren.fbrowser.view.GridItemDecoration
import kotlinx.android.synthetic.main.dialog_bookmark_edit.view.*
import kotlin.jvm.internal.Ref

/**
 * Must be created with an arguments bundle, since onActivityCreated calls requireArguments, which
 * throws when there are no arguments.
 */
class BookmarkFragment : LazyFragment() {

    /**
     * Scoped to this fragment, so it survives configuration changes but is not shared with the
     * activity.
     */
    val viewModel by viewModels<BookmarkViewModel>()
    /**
     * Assigned in onActivityCreated. Reading it before then throws
     * UninitializedPropertyAccessException, so the observers and listeners below may only run
     * after that point.
     */
    internal lateinit var adapter: RecyclerAdapter
    internal lateinit var loadMoreWrapper: LoadMoreWrapper

    /**
     * requireView throws if the view has not been created yet, so this relies on the base class
     * calling it only after onCreateView. LazyLoadInitializer gets the fragment and drives loading
     * through the loadmore extension.
     */
    override fun lazyLoad() {
        requireView()
            .findViewById<RecyclerView>(R.id.recycler_view)
            .loadmore(LazyLoadInitializer(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_bookmark, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing key reads as false, so the fragment falls back to the normal browse mode.
        val addModel = requireArguments().getBoolean(WebsiteActivity.MODEL_ADD_HOMEQUICK, false)
        viewModel.addModel = addModel

        // In add mode the edit button stays hidden, so editMode can never be switched on.
        if (addModel) {
            requireView().findViewById<FloatingActionButton>(R.id.fac_edit).visibility = View.GONE
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.fac_edit).visibility =
                View.VISIBLE
        }

        // setup installs the layout manager and row providers and returns the adapter that every
        // observer below writes to.
        adapter = requireView().findViewById<RecyclerView>(R.id.recycler_view).setup(
            LinearLayoutManager(requireActivity()), BookmarkProviders(this)
        )

        // Enters edit mode. editMode is set before notifyDataSetChanged so that every rebound row
        // already sees the new flag.
        requireView().findViewById<FloatingActionButton>(R.id.fac_edit).setOnClickListener {
            requireView().findViewById<TextView>(R.id.tv_exit).setText(R.string.exit)
            requireView().findViewById<View>(R.id.line).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layout_edit).visibility = View.VISIBLE
            viewModel.editMode = true
            adapter.notifyDataSetChanged()
            requireView().findViewById<FloatingActionButton>(R.id.fac_edit).visibility = View.GONE
        }

        // Mirrors the edit button: hides the edit bar and divider, clears editMode and rebinds all
        // rows before showing the button again.
        requireView().findViewById<TextView>(R.id.tv_exit).setOnClickListener {
            requireView().findViewById<View>(R.id.line).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_edit).visibility = View.GONE
            viewModel.editMode = false
            adapter.notifyDataSetChanged()
            requireView().findViewById<FloatingActionButton>(R.id.fac_edit).visibility =
                View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.tv_more).setOnClickListener {
            viewModel.showMore()
        }

        requireView().findViewById<TextView>(R.id.tv_select_all).setOnClickListener {
            viewModel.selectAll()
        }

        // Deletion is handled by a listener object that holds the fragment, so it can reach
        // viewModel and adapter.
        requireView().findViewById<TextView>(R.id.tv_delete).setOnClickListener(DeleteBookmarkClickListener(this))

        // Example: a page of 20 rows passes false and keeps loading on. A page of 12 passes true.
        // A null list counts as 0 and also passes true.
        viewModel.add.observe(viewLifecycleOwner, Observer {
            // fewer than a full page means there is nothing more to load
            requireView().findViewById<RecyclerView>(R.id.recycler_view).add(it, (it?.size ?: 0) < 20)
        })

        viewModel.clear.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<RecyclerView>(R.id.recycler_view).clear()
        })

        // Replaces the adapter's items with the given list rather than appending to them.
        viewModel.refresh.observe(viewLifecycleOwner, Observer {
            adapter.refresh(it)
        })

        // The title is forwarded to the event bus for other listeners to pick up.
        viewModel.title.observe(viewLifecycleOwner, Observer {
            sendEvent(it)
        })

        // Reads the last entry of childFolders, so that list must be non-empty when this fires, or
        // the index -1 throws IndexOutOfBoundsException.
        viewModel.insertFolder.observe(viewLifecycleOwner) {
            adapter.add(it, viewModel.childFolders[viewModel.childFolders.size - 1])
        }

        viewModel.addFolder.observe(viewLifecycleOwner) {
            // The view model has put the new folder in its rows, right after the folders already
            // shown; the list rows follow them.
            adapter.add(viewModel.data.indexOf(it), it)
        }

        // All three selection sources end in menuMore, which picks its options from the runtime
        // type: a List, a BookmarkFolder or a Bookmark.
        viewModel.choseMoreDatas.observe(viewLifecycleOwner) {
            menuMore(it)
        }

        viewModel.choseSingleFolder.observe(viewLifecycleOwner) {
            menuMore(it)
        }

        viewModel.choseSingleBookmark.observe(viewLifecycleOwner) {
            menuMore(it)
        }

        // Bound to viewLifecycleOwner, so the subscription ends with the view. A false value is
        // ignored.
        viewLifecycleOwner.receiveEvent<Boolean>("new_folder") {
            if (it) {
                createFolder()
            }
        }

        viewLifecycleOwner.receiveEvent<Boolean>("new_bookmark") {
            if (it) {
                createBookmark()
            }
        }

        // RecyclerView throws IllegalStateException when the adapter is notified while it computes
        // a layout or scrolls, so the update is skipped in those states. A skipped event is
        // dropped, not retried. Every Bookmark row with the same URL is updated, so duplicates all
        // change.
        viewLifecycleOwner.receiveEvent<HomeQuick>("add_to_home_quick") { quick ->
            if (requireView().findViewById<RecyclerView>(R.id.recycler_view).scrollState == RecyclerView.SCROLL_STATE_IDLE &&
                requireView().findViewById<RecyclerView>(R.id.recycler_view).isComputingLayout.not()) {
                adapter.items.forEachIndexed { index, obj ->
                    if (obj is Bookmark && quick.url == obj.url) {
                        obj.isHomeQuick = true
                        adapter.change(index, obj)
                    }
                }
            }
        }

        // Same guard and same dropping rule as add_to_home_quick, but this clears the flag on
        // every Bookmark row whose URL matches.
        viewLifecycleOwner.receiveEvent<String>("delete_home_quick") { url ->
            if (requireView().findViewById<RecyclerView>(R.id.recycler_view).scrollState == RecyclerView.SCROLL_STATE_IDLE &&
                requireView().findViewById<RecyclerView>(R.id.recycler_view).isComputingLayout.not()
            ) {
                adapter.items.forEachIndexed { index, obj ->
                    if (obj is Bookmark && url == obj.url) {
                        obj.isHomeQuick = false
                        adapter.change(index, obj)
                    }
                }
            }
        }
    }

    /**
     * Cases: a folder gives edit; a bookmark gives share, add to home and edit, or two options
     * when isShare is true; any List, empty or not, gives new folder and new bookmark; anything
     * else, null included, gives only new folder. Every call in this class leaves isShare at
     * false.
     */
    private fun menuMore(choseData: Any?, isShare: Boolean = false) {
        val list = ArrayList<MenuOption>()

        if (choseData is BookmarkFolder) {
            list.add(
                MenuOption(
                    "",
                    R.drawable.ic_edit,
                    R.string.edit
                )
            )
        } else if (choseData is Bookmark) {
            if (isShare) {
                list.add(
                    MenuOption(
                        "",
                        R.drawable.ic_to_homequick,
                        R.string.add_to_home
                    )
                )
                list.add(
                    MenuOption(
                        "",
                        R.drawable.ic_download,
                        R.string.add_to_home
                    )
                )
            } else {
                list.add(
                    MenuOption(
                        "",
                        R.drawable.ic_share,
                        R.string.share
                    )
                )
                list.add(
                    MenuOption(
                        "",
                        R.drawable.ic_to_homequick,
                        R.string.add_to_home
                    )
                )
                list.add(
                    MenuOption(
                        "",
                        R.drawable.ic_edit,
                        R.string.edit
                    )
                )
            }
        } else if (choseData is List<*>) {
            // Both branches add the same two options in the same order.
            if (choseData.isEmpty()) {
                list.add(
                    MenuOption(
                        "",
                        R.drawable.ic_add_folder,
                        R.string.new_folder
                    )
                )
                list.add(
                    MenuOption(
                        "",
                        R.drawable.ic_xjsq,
                        R.string.new_bookmark
                    )
                )
            } else {
                list.add(
                    MenuOption(
                        "",
                        R.drawable.ic_add_folder,
                        R.string.new_folder
                    )
                )
                list.add(
                    MenuOption(
                        "",
                        R.drawable.ic_xjsq,
                        R.string.new_bookmark
                    )
                )
            }
        } else {
            list.add(
                MenuOption(
                    "",
                    R.drawable.ic_add_folder,
                    R.string.new_folder
                )
            )
        }

        // The dialog is built before the menu grid so it can be handed to MenuMoreBuilder and to
        // the cancel listener.
        val dialog = BottomSheetDialog(requireActivity(), R.style.Widget_AppTheme_BottomSheet)
        val view = View.inflate(requireActivity(), R.layout.dialog_list_menu, null)
        dialog.setContentView(view)

        view?.findViewById<RecyclerView>(R.id.trv_menu)?.addItemDecoration(GridItemDecoration(16f.dp.toInt()))
        // The span count equals the option count, which puts every option in one row, for example
        // 3 columns for a bookmark. Each branch above adds at least one option, which keeps the
        // span count at least 1, as GridLayoutManager requires. A null choice reaches
        // MenuMoreBuilder as an empty list.
        view?.findViewById<RecyclerView>(R.id.trv_menu)
            ?.setup(GridLayoutManager(requireActivity(), list.size), MenuMoreBuilder(this, choseData ?: emptyList<Any>(), dialog))
            ?.refresh(list)

        // The cancel button's listener gets the same dialog instance that is shown below.
        view.findViewById<MaterialButton>(R.id.btn_action).setOnClickListener(MenuCancelClickListener(dialog))

        dialog.show()
    }

    /**
     * 编辑书签
     */
    fun editBookmark(position: Int, data: Bookmark) {
        // Name, URL and folder are prefilled from data. EditBookmarkClickListener gets the same
        // data object along with its adapter position.
        val dialogView = View.inflate(requireActivity(), R.layout.dialog_bookmark_edit, null)
        dialogView.text_field_name.editText!!.setText(data.title)
        dialogView.text_field_url.editText!!.setText(data.url)

        val textField = dialogView.text_field_folder.editText as AutoCompleteTextView
        val list = viewModel.currentCanSelectFolders
        val folderNames = list.map { it.name }

        // Shows the bookmark's current folder. If the user never picks from the dropdown, data
        // keeps its folder fields.
        textField.setText(data.folder_name)
        textField.setAdapter(
            ArrayAdapter(
                requireActivity(),
                R.layout.item_dropdown_menu,
                folderNames
            )
        )
        // The dropdown narrows to the names matching the typed text, so its index is not one into
        // list; the picked name is found again in folderNames, which is list mapped in the same
        // order.
        textField.setOnItemClickListener { parent, _, index, _ ->
            val folder = list[folderNames.indexOf(parent.getItemAtPosition(index))]
            // Example: names [Home, Work, Wok]. Typing "Wo" narrows to [Work, Wok]; tapping index
            // 1 yields "Wok", indexOf gives 2 and list[2] is used. With duplicate names, indexOf
            // picks the first folder that has that name. The pick writes into data at once, before
            // the positive button, so cancelling leaves it on the object.
            data.folder_id = folder.id
            data.folder_name = folder.name
        }

        // The error shows only while the text is blank, such as empty or spaces only, and only
        // after the user has edited the field.
        val nameText = dialogView.text_field_name.editText!!
        nameText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable takes the else branch and clears the error.
                if (s != null && s.isBlank()) {
                    dialogView.text_field_name.error = getString(R.string.error_name_is_empty)
                } else {
                    dialogView.text_field_name.error = null
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        val urlText = dialogView.text_field_url.editText!!
        urlText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (!URLUtil.isValidUrl(s?.toString())) {
                    dialogView.text_field_url.error = getString(R.string.error_url_is_empty)
                } else {
                    dialogView.text_field_url.error = null
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Both buttons get null listeners here; show() returns the AlertDialog whose positive
        // button is replaced below.
        val dialog = MaterialAlertDialogBuilder(requireActivity()).setView(dialogView)
            .setTitle(R.string.edit_bookmark)
            .setPositiveButton(android.R.string.yes, null)
            .setNegativeButton(android.R.string.cancel, null).show()

        // The listener is attached after show() so that invalid input keeps the dialog open.
        // Buttons set through the builder always dismiss, and getButton returns null before the
        // dialog is shown.
        // The checks are repeated on submit because the watchers only run after an edit. An
        // untouched empty field would otherwise pass.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(EditBookmarkClickListener(dialog, this, nameText, urlText, data, position))
    }

    /**
     * 创建书签
     */
    fun createBookmark() {
        // Name and URL start empty, and the folder field starts at the folder being browsed.
        val dialogView = View.inflate(requireActivity(), R.layout.dialog_bookmark_edit, null)

        val textField = dialogView.text_field_folder.editText as AutoCompleteTextView
        val list = viewModel.currentCanSelectFolders
        val folderNames = list.map { it.name }

        textField.setText(viewModel.folder.name)
        textField.setAdapter(
            ArrayAdapter(
                requireActivity(),
                R.layout.item_dropdown_menu,
                folderNames
            )
        )

        // A mutable cell shared by the dropdown listener and the submit listener. It starts at the
        // current folder, so a submit without a pick files the bookmark there.
        val currentFolder = Ref.ObjectRef<BookmarkFolder>().apply { element = viewModel.folder }

        // The folder picked from the dropdown reaches CreateBookmarkClickListener only through
        // currentFolder.
        textField.onItemClickListener = FolderSelectListener(currentFolder, list)

        val nameText = dialogView.text_field_name.editText!!
        nameText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isBlank()) {
                    dialogView.text_field_name.error = getString(R.string.error_name_is_empty)
                } else {
                    dialogView.text_field_name.error = null
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        val urlText = dialogView.text_field_url.editText!!
        urlText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Same rule as in editBookmark: empty, null or scheme-less text shows the error.
                if (!URLUtil.isValidUrl(s?.toString())) {
                    dialogView.text_field_url.error = getString(R.string.error_url_is_empty)
                } else {
                    dialogView.text_field_url.error = null
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        val dialog = MaterialAlertDialogBuilder(requireActivity()).setView(dialogView)
            .setTitle(R.string.edit_bookmark)
            .setPositiveButton(android.R.string.yes, null)
            .setNegativeButton(android.R.string.cancel, null).show()

        // Attached after show() for the same reasons given in editBookmark.
        // CreateBookmarkClickListener reads the chosen folder from currentFolder when clicked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(CreateBookmarkClickListener(dialog, this, nameText, urlText, currentFolder))
    }

    /**
     * Reuses the bookmark dialog layout with the URL field hidden, so only a name and a parent
     * folder are entered.
     */
    fun createFolder() {
        val dialogView = View.inflate(requireActivity(), R.layout.dialog_bookmark_edit, null)

        // GONE also removes the field from the layout, so the dialog shrinks to two inputs.
        dialogView.text_field_url.visibility = View.GONE

        val textField = dialogView.text_field_folder.editText as AutoCompleteTextView
        val list = viewModel.currentCanSelectFolders
        val folderNames = list.map { it.name }

        textField.setText(viewModel.folder.name)
        textField.setAdapter(
            ArrayAdapter(
                requireActivity(),
                R.layout.item_dropdown_menu,
                folderNames
            )
        )

        val nameText = dialogView.text_field_name.editText!!
        nameText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isBlank()) {
                    dialogView.text_field_name.error = getString(R.string.error_name_is_empty)
                } else {
                    dialogView.text_field_name.error = null
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Holds the chosen parent folder. It starts at the folder being browsed, so the new folder
        // goes there unless the user picks another.
        val currentFolder = Ref.ObjectRef<BookmarkFolder>().apply { element = viewModel.folder }

        textField.onItemClickListener = BookmarkFolderSelectListener(currentFolder, list)

        val dialog = MaterialAlertDialogBuilder(requireActivity()).setView(dialogView)
            .setTitle(R.string.edit_bookmark_folder)
            .setPositiveButton(android.R.string.yes, null)
            .setNegativeButton(android.R.string.cancel, null).show()

        // CreateFolderClickListener gets no URL field. Its input is the name and the shared parent
        // reference.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(CreateFolderClickListener(dialog, this, nameText, currentFolder))
    }

    /**
     * Edits the folder in place. The parent pick is written into data straight away, and
     * EditFolderClickListener gets data together with its adapter position.
     */
    fun editFolder(position: Int, data: BookmarkFolder) {
        val dialogView = View.inflate(requireActivity(), R.layout.dialog_bookmark_edit, null)
        dialogView.text_field_name.editText!!.setText(data.name)
        dialogView.text_field_url.visibility = View.GONE

        val textField = dialogView.text_field_folder.editText as AutoCompleteTextView
        val list = viewModel.currentCanSelectFolders
        // a folder can't be moved into itself
        val folderNames = list.filter { it.id != data.id }.map { it.name }

        // The field starts at the folder being browsed, not at data's stored parent_name.
        textField.setText(viewModel.folder.name)
        textField.setAdapter(
            ArrayAdapter(
                requireActivity(),
                R.layout.item_dropdown_menu,
                folderNames
            )
        )

        val nameText = dialogView.text_field_name.editText!!
        nameText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isBlank()) {
                    dialogView.text_field_name.error = getString(R.string.error_name_is_empty)
                } else {
                    dialogView.text_field_name.error = null
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // The name is matched against list again, skipping data itself. Example: for Root(1),
        // A(2), A(3) while editing folder 3, the names are [Root, A], and picking "A" sets parent
        // 2. When no folder matches, data keeps its parent.
        textField.setOnItemClickListener { parent, _, index, _ ->
            val name = parent.getItemAtPosition(index)
            list.firstOrNull { it.id != data.id && it.name == name }?.let {
                data.parent_id = it.id
                data.parent_name = it.name
            }
        }

        val dialog = MaterialAlertDialogBuilder(requireActivity()).setView(dialogView)
            .setTitle(R.string.edit_bookmark_folder)
            .setPositiveButton(android.R.string.yes, null)
            .setNegativeButton(android.R.string.cancel, null).show()

        // Attached after show() so that a rejected name can keep the dialog open, as in the
        // bookmark dialogs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(EditFolderClickListener(dialog, this, nameText, data, position))
    }

}
