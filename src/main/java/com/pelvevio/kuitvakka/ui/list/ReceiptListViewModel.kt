/*
 * Holds the receipt list screen's state and its bulk actions on receipts. Four filter flows and
 * one selection flow are written only through the setter methods and exposed read-only. The
 * receipt list recomputes whenever the DAO's receipts-with-items stream or any filter emits.
 * Delete and move act on the selected ids and then empty the selection. Each derived flow starts
 * as an empty list and stays collected for five seconds after its last subscriber leaves.
 */
package com.pelvevio.kuitvakka.ui.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.kuitvakka.data.Folder
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.ReceiptDao
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ReceiptListViewModel(
    private val receiptDao: ReceiptDao
) : ViewModel() {

    /**
     * An empty query matches every receipt, because contains("") is always true.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Null means no category filter; otherwise the category must match exactly, case included.
     */
    private val _selectedCategory = MutableStateFlow<String?>(null)
    val selectedCategory: StateFlow<String?> = _selectedCategory.asStateFlow()

    /**
     * Null means no folder filter.
     */
    private val _selectedFolderId = MutableStateFlow<Long?>(null)
    val selectedFolderId: StateFlow<Long?> = _selectedFolderId.asStateFlow()

    /**
     * When true, a receipt without an expiry date is hidden. The current time is read only when
     * the combine recomputes, so an expired warranty stays listed until some flow emits.
     */
    private val _onlyActiveWarranties = MutableStateFlow(false)
    val onlyActiveWarranties: StateFlow<Boolean> = _onlyActiveWarranties.asStateFlow()

    private val _selectedReceiptIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedReceiptIds: StateFlow<Set<Long>> = _selectedReceiptIds.asStateFlow()

    // A receipt is shown when it matches the search text and every active filter.
    val receipts: StateFlow<List<Receipt>> = combine(
        receiptDao.getAllReceiptsWithItems(),
        searchQuery,
        selectedCategory,
        selectedFolderId,
        _onlyActiveWarranties
    ) { items, query, category, folderId, onlyWarranties ->
        items.filter { data ->
            (data.receipt.storeName.contains(query, ignoreCase = true) ||
             data.receipt.category.contains(query, ignoreCase = true) ||
             data.receipt.tags.contains(query, ignoreCase = true) ||
             data.items.any { it.name.contains(query, ignoreCase = true) }) &&
            (category == null || data.receipt.category == category) &&
            (folderId == null || data.receipt.folderId == folderId) &&
            (!onlyWarranties || (data.receipt.warrantyExpiryDate?.let { it > System.currentTimeMillis() } ?: false))
        }.map { it.receipt }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Built from all receipts, not the filtered list, so filtering never narrows the choices; for
     * example Food, Auto, Food becomes Auto, Food.
     */
    val categories: StateFlow<List<String>> = receiptDao.getAllReceipts()
        .map { list -> list.map { it.category }.distinct().sorted() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val folders: StateFlow<List<Folder>> = receiptDao.getAllFolders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun onSearchQueryChange(newQuery: String) {
        _searchQuery.value = newQuery
    }

    fun onCategorySelect(category: String?) {
        _selectedCategory.value = category
    }

    fun onFolderSelect(folderId: Long?) {
        _selectedFolderId.value = folderId
    }

    fun toggleWarrantiesOnly(enabled: Boolean) {
        _onlyActiveWarranties.value = enabled
    }

    fun toggleSelection(id: Long) {
        val current = _selectedReceiptIds.value
        // Adds the id if absent and removes it if present, so {1, 2} toggled with 2 becomes {1}.
        _selectedReceiptIds.value = if (id in current) current - id else current + id
    }

    fun clearSelection() {
        _selectedReceiptIds.value = emptySet()
    }

    fun deleteSelected() {
        viewModelScope.launch {
            // Reads the selection when the coroutine runs, and the deletes run one after another.
            _selectedReceiptIds.value.forEach { id ->
                receiptDao.deleteReceiptById(id)
            }
            clearSelection()
        }
    }

    fun moveSelectedToFolder(folderId: Long?) {
        viewModelScope.launch {
            _selectedReceiptIds.value.forEach { id ->
                val receipt = receiptDao.getReceiptById(id)
                // An id with no stored receipt is skipped.
                if (receipt != null) {
                    receiptDao.updateReceipt(receipt.copy(folderId = folderId))
                }
            }
            // Runs only after every update in the loop has finished.
            clearSelection()
        }
    }
}
