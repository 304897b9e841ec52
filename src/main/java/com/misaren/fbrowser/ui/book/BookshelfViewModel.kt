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
     * Number of pages already requested; never reset here.
     */
    private var page = 0

    val books = MutableLiveData<List<BookItem>>()

    fun loadBooks() {
        viewModelScope.launch {
            // Incremented before the query, so the first call reads offset 0 and each later call
            // reads the next 21 rows; the third call reads from offset 42.
            page ++
            val entities = AppDatabase.getInstance().bookDao().selectBooks((page - 1) * 21, 21)
            val data = mutableListOf<BookItem>()
            entities.forEach {
                data.add(BookItem(it.id, it.book_name, it.cover, it.url, it.read_time))
            }
            books.postValue(data)
        }
    }

    fun deleteBook(bookName: String) {
        viewModelScope.launch {
            AppDatabase.getInstance().bookDao().deleteBook(bookName)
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
