package com.misaren.fbrowser.ui.book

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.book.BookItem
import com.misaren.fbrowser.ui.base.BaseViewModel
import kotlinx.coroutines.launch

class BookshelfViewModel : BaseViewModel() {

    /**
     * Number of pages already requested; reset by restart.
     */
    private var page = 0

    /** Rows deleted from the loaded pages: each moves the rows after it, and the next page, up one. */
    private var deleted = 0

    val books = MutableLiveData<List<BookItem>>()

    fun loadBooks() {
        viewModelScope.launch {
            // Incremented before the query, so the first call reads offset 0 and each later call
            // reads the next 21 rows less the rows deleted since; with none deleted, the third
            // call reads from offset 42.
            page ++
            val entities = AppDatabase.getInstance().bookDao().selectBooks((page - 1) * 21 - deleted, 21)
            val data = mutableListOf<BookItem>()
            entities.forEach {
                data.add(BookItem(it.id, it.book_name, it.cover, it.url, it.read_time))
            }
            books.postValue(data)
        }
    }

    /** A new list (the screen was recreated, the view model kept) pages again from the first page. */
    fun restart() {
        page = 0
        deleted = 0
    }

    fun deleteBook(bookName: String) {
        viewModelScope.launch {
            deleted += AppDatabase.getInstance().bookDao().deleteBook(bookName)
            sendEvent("delete_bookshelf")
        }
    }

    fun clean() {
        viewModelScope.launch {
            AppDatabase.getInstance().bookDao().deleteChapters()
            sendEvent("delete_bookshelf")
        }
    }

}
