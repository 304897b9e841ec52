/*
 * Holds the state of the bookmark screen: the folder being browsed, a stack of the folders entered
 * before it, and a flat row list in data. That list holds an optional back row, then the child
 * folders, then bookmarks loaded in pages. enterFolder switches the folder and clears the rows;
 * loadData then appends one page per call and posts only the new rows on add. deleteBookmark and
 * deleteFolder drop a row from data at once and remove it from the database in a coroutine.
 * Selection flags live on the Selectable rows, which selectAll, checkAllSelected, checkHasSelected
 * and showMore read.
 */
package com.misaren.fbrowser.ui.bookmark

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.data.model.Selectable
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.ui.base.BaseViewModel
import com.misaren.fbrowser.utils.ContextHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 书签 VM
 */
class BookmarkViewModel : BaseViewModel() {

    /**
     * The number of bookmark pages loaded for the current folder; 0 means none, and loadData
     * increments it before querying.
     */
    var page = 0
    var editMode = false
    /**
     * Read once when the ViewModel is built and used as the label of the back row.
     */
    private var sBack = ContextHolder.context.getString(R.string.back)
    /**
     * Flipped by selectAll and recomputed by checkAllSelected from the rows' own flags.
     */
    var selectedAll = false
        private set
    /**
     * When true, loadData marks each loaded bookmark with whether it is already a home quick
     * entry.
     */
    var addModel = false

    private fun defaultRootFolder() =
        BookmarkFolder(BookmarkFolder.ROOT_ID, BookmarkFolder.ROOT_NAME, BookmarkFolder.ROOT_ID, "", "")

    /**
     * Changes only through enterFolder, so folderId and folderParentId always follow it.
     */
    var folder = defaultRootFolder()
        private set

    /**
     * Rows in display order: the back row and child folders come only with page 1, and bookmarks
     * are appended 20 per page.
     */
    internal val data = ArrayList<Any>()

    /** The "back" row shown above the child folders outside the root; it leads to [parents]' last. */
    internal var back: BookmarkFolder? = null
    /**
     * A stack of folders: each forward enterFolder pushes the folder being left, and entering the
     * back row pops it.
     */
    private val parents = ArrayList<BookmarkFolder>()

    /** Where new rows go: after the back row and the child folders. */
    internal val endOfFolders get() = childFolders.size + if (back != null) 1 else 0

    /**
     * Carries only the rows of the latest page, while refresh carries the whole data list.
     */
    val add = MutableLiveData<List<Any>>()
    val clear = MutableLiveData<Unit>()
    val refresh = MutableLiveData<List<Any>>()
    val title = MutableLiveData<String>()
    val insertFolder = MutableLiveData<Int>()
    val addFolder = MutableLiveData<BookmarkFolder>()
    private val _choseMoreDatas = MutableLiveData<List<Any>>()
    val choseMoreDatas: LiveData<List<Any>> = _choseMoreDatas
    private val _choseSingleFolder = MutableLiveData<BookmarkFolder>()
    val choseSingleFolder: LiveData<BookmarkFolder> = _choseSingleFolder

    private val folderParentId get() = folder.parent_id
    internal val folderId get() = folder.id

    var childFolders: MutableList<BookmarkFolder> = ArrayList()
        private set

    private val _choseSingleBookmark = MutableLiveData<Bookmark>()
    val choseSingleBookmark: LiveData<Bookmark> = _choseSingleBookmark

    internal val appDatabase: AppDatabase by lazy { AppDatabase.getInstance() }

    init {
        // Make sure the root folder exists in the database
        viewModelScope.launch {
            // Counts every folder, so the root is inserted only when the folder table is empty,
            // not whenever the root row alone is missing.
            if (AppDatabase.getInstance().bookmarkDao().folderCount() == 0) {
                AppDatabase.getInstance().bookmarkDao().insertFolder(folder)
            }
        }
    }

    fun isSigned() = UserSignInHandler.getInstance().isSigned()

    fun enterFolder(folder: BookmarkFolder) {
        // Entering the back entry returns to the folder this one was entered from. Paging restarts
        // and the cached rows are dropped.
        page = 0
        // Example: from root, entering A pushes root, and entering B pushes A; entering back then
        // pops A and shows A, leaving only root on the stack.
        this.folder = if (folder === back) parents.removeAt(parents.size - 1) else folder.also { parents += this.folder }
        title.value = this.folder.name
        data.clear()
    }

    fun loadData() {
        viewModelScope.launch {
            page++
            val list = arrayListOf<Any>()
            if (page == 1) {
                // The back row is a new object on each first page, and enterFolder recognizes it
                // by identity, not by its id.
                back = if (folderId != BookmarkFolder.ROOT_ID) BookmarkFolder(folderParentId, sBack, 1, folder.parent_name, "") else null
                back?.let { list.add(it) }
                list.addAll(refreshChildFolders())
            }

            appDatabase.bookmarkDao()
                .loadBookmarks(folderId, (page - 1) * 20, 20).apply {
                    if (addModel) {
                        forEach {
                            // Runs one query per bookmark; a count above 0 marks it as a home
                            // quick entry.
                            it.isHomeQuick = appDatabase.homeQuickDao().exist(it.url) > 0
                        }
                        list.addAll(this)
                        // Both branches append the same batch; data keeps every page, while add
                        // receives only this batch.
                        data.addAll(list)
                        add.postValue(list)
                    } else {
                        list.addAll(this)
                        data.addAll(list)
                        add.postValue(list)
                    }
                }
        }
    }

    internal suspend fun refreshChildFolders(): List<BookmarkFolder> {
        // Also caches the children for currentCanSelectFolders. The root is its own parent, not
        // its own child.
        return appDatabase.bookmarkDao().loadFolders(folderId).filter { it.id != folderId }.apply {
            childFolders.clear()
            childFolders.addAll(this@apply)
        }
    }

    fun deletes() {
        // Takes the selected rows out of data before its first suspension.
        viewModelScope.launch {
            deletesCoroutine()
        }
        // Selecting everything empties the list but for the back row. Otherwise observers get the
        // remaining rows.
        if (selectedAll) {
            // At the root back is null, so nothing matches and data becomes empty.
            data.retainAll { it === back }
        }
        // Sets the value synchronously, so deletes must be called on the main thread.
        refresh.value = data
    }

    fun deleteBookmark(bookmark: Bookmark) {
        // Removes the first row equal to the bookmark; the database row is removed afterwards in
        // the coroutine.
        data.remove(bookmark)
        viewModelScope.launch {
            removeBookmark(bookmark)
        }
    }

    fun deleteFolder(folder: BookmarkFolder) {
        data.remove(folder)
        viewModelScope.launch {
            deleteFolderCoroutine(folder)
        }
    }

    fun updateBookmark(bookmark: Bookmark) {
        viewModelScope.launch {
            updateBookmarkCoroutine(bookmark)
        }
    }

    fun createFolder(folder: BookmarkFolder) {
        viewModelScope.launch {
            saveFolder(folder)
        }
    }

    fun updateFolder(folder: BookmarkFolder) {
        // Only updateFolder switches to Dispatchers.IO; the other writes here run on
        // viewModelScope's default dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            updateFolderCoroutine(folder)
        }
    }

    suspend fun bookmarkExist(url: String) =
        appDatabase.bookmarkDao().urlExist(url) >= 1

    suspend fun folderExist(name: String) =
        appDatabase.bookmarkDao().folderExist(name, folder.id) >= 1

    fun createBookmark(bookmark: Bookmark) {
        viewModelScope.launch {
            saveBookmark(bookmark)
        }
    }

    fun selectAll() {
        selectedAll = !selectedAll
        viewModelScope.launch {
            data.forEach {
                // The back row and rows that are not Selectable keep their flags.
                if (it !== back) (it as? Selectable)?.selected = selectedAll
            }
            // Posts the same list object as data, not a copy.
            refresh.postValue(data)
        }
    }

    // The caller has set the row's own flag; rows are found by object, not by position.
    fun setItemSelected(position: Int, selected: Boolean) {
        checkAllSelected()
    }

    fun showMore() {
        viewModelScope.launch {
            val cloneList = arrayListOf<Any>()
            // Collects the selected rows in display order.
            data.forEach { if ((it as? Selectable)?.selected == true) cloneList += it }
            if (cloneList.isEmpty()) {
                _choseMoreDatas.postValue(emptyList())
            } else if (cloneList.size == 1) {
                // A single selected row goes to the bookmark or folder channel by its type; a row
                // of any other type posts nothing.
                when (val item = cloneList[0]) {
                    is Bookmark -> _choseSingleBookmark.postValue(item)
                    is BookmarkFolder -> _choseSingleFolder.postValue(item)
                }
                Log.e("jh", "showMore: 选择1项 ${cloneList[0]}")
            } else {
                Log.e("jh", "showMore: 选择${cloneList.size}项")
                _choseMoreDatas.postValue(cloneList)
            }
        }
    }

    private fun checkAllSelected() {
        viewModelScope.launch {
            // Rows that are not Selectable, and the back row, count as selected. An empty list
            // counts as all selected.
            selectedAll = data.all { it !is Selectable || it.selected || it === back }
        }
    }


    fun checkHasSelected(): Boolean {
        var hasSelected = false
        viewModelScope.launch {
            // Unlike selectAll and checkAllSelected, this does not skip the back row.
            data.forEach {
                if ((it as? Selectable)?.selected == true) hasSelected = true
            }
        }
        return hasSelected
    }

    val currentCanSelectFolders: MutableList<BookmarkFolder> get() {
        // Builds a new list on each call, so callers can change it without touching childFolders.
        // It holds the current folder first, then the children cached by the last
        // refreshChildFolders; at the root with children A and B it gives root, A, B.
        val folders = arrayListOf<BookmarkFolder>()
        folders += folder
        folders += childFolders

        return folders
    }
}
