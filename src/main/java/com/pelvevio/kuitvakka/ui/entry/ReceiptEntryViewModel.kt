/*
 * Holds the editable state of one new receipt and turns it into stored rows. Each field is a
 * private MutableStateFlow that the screen reads through a read-only StateFlow and changes through
 * an on...Change or item method. Capturing the first image starts text recognition, which fills
 * blank fields, replaces the item list, and then predicts categories for the store and for each
 * item from past rows in receiptDao. saveReceipt validates the form, inserts the receipt, then its
 * items under the new id, and only then runs the budget check; reset clears the form for the next
 * entry.
 */
package com.pelvevio.kuitvakka.ui.entry

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.kuitvakka.data.Folder
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.data.ReceiptItem
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import com.pelvevio.kuitvakka.util.BudgetUtils
import com.pelvevio.kuitvakka.util.ImageUtils
import com.pelvevio.kuitvakka.util.OcrUtils
import com.pelvevio.kuitvakka.util.SmartTagUtils
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ReceiptEntryViewModel(
    private val receiptDao: ReceiptDao,
    private val repository: UserPreferencesRepository
) : ViewModel() {

    /**
     * Images in capture order; the first entry is the one OCR reads, both on first capture and in
     * rerunOcr.
     */
    private val _capturedUris = MutableStateFlow<List<Uri>>(emptyList())
    val capturedUris: StateFlow<List<Uri>> = _capturedUris.asStateFlow()

    private val _storeName = MutableStateFlow("")
    val storeName: StateFlow<String> = _storeName.asStateFlow()

    /**
     * Amount stays as raw text so partial input like "12," survives typing; commas become dots
     * only when it is parsed in onAmountChange, validate and saveReceipt.
     */
    private val _amount = MutableStateFlow("")
    val amount: StateFlow<String> = _amount.asStateFlow()

    /**
     * "General" acts as the unset category: predictCategory overwrites the category only while it
     * is "General" or blank, and reset returns to it.
     */
    private val _category = MutableStateFlow("General")
    val category: StateFlow<String> = _category.asStateFlow()

    /**
     * Tags are kept as one comma-separated string; addTag splits, trims and rejoins it.
     */
    private val _tags = MutableStateFlow("")
    val tags: StateFlow<String> = _tags.asStateFlow()

    /**
     * Epoch milliseconds; also the base date for the warranty expiry computed in saveReceipt.
     */
    private val _date = MutableStateFlow(System.currentTimeMillis())
    val date: StateFlow<Long> = _date.asStateFlow()

    /**
     * Parsed with toIntOrNull on save: non-integer text stores no months, and zero or negative
     * months store no expiry date.
     */
    private val _warrantyMonths = MutableStateFlow("")
    val warrantyMonths: StateFlow<String> = _warrantyMonths.asStateFlow()

    /**
     * Shows "€" until init replaces it with the repository's first currencySymbol; reset leaves it
     * alone, so a chosen currency carries over to the next entry.
     */
    private val _currency = MutableStateFlow("€")
    val currency: StateFlow<String> = _currency.asStateFlow()

    /**
     * null means the receipt goes into no folder.
     */
    private val _selectedFolderId = MutableStateFlow<Long?>(null)
    val selectedFolderId: StateFlow<Long?> = _selectedFolderId.asStateFlow()

    private val _suggestedTags = MutableStateFlow<Set<String>>(emptySet())
    val suggestedTags: StateFlow<Set<String>> = _suggestedTags.asStateFlow()

    /**
     * Reads only the first emitted symbol; later changes to the stored preference are not
     * followed.
     */
    init {
        viewModelScope.launch {
            _currency.value = repository.currencySymbol.first()
        }
    }

    /**
     * Rows keep receiptId 0 until saveReceipt copies the real id into each one.
     */
    private val _items = MutableStateFlow<List<ReceiptItem>>(emptyList())
    val items: StateFlow<List<ReceiptItem>> = _items.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    // Validation state
    private val _storeNameError = MutableStateFlow<String?>(null)
    /**
     * Each error holds message text or null; validate sets them and the matching change handler
     * clears them once the input becomes acceptable.
     */
    val storeNameError: StateFlow<String?> = _storeNameError.asStateFlow()

    private val _amountError = MutableStateFlow<String?>(null)
    val amountError: StateFlow<String?> = _amountError.asStateFlow()

    private val _categoryError = MutableStateFlow<String?>(null)
    val categoryError: StateFlow<String?> = _categoryError.asStateFlow()

    /**
     * Example: stored categories "Food", "", "Food", "Travel" give ["Food", "General", "Travel"];
     * blanks are dropped, duplicates merged, "General" always added, and the sort is
     * case-sensitive string order.
     */
    val existingCategories = receiptDao.getAllReceipts()
        .map { list -> list.map { it.category }.filter { it.isNotBlank() }.distinct().toMutableList().apply { if (!contains("General")) add("General"); sort() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf("General"))

    val availableCurrencies = repository.availableCurrencies.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf("€", "$", "£", "¥", "kr"))

    val allFolders = receiptDao.getAllFolders().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * If copying into internal storage returns null, the original uri is kept instead.
     */
    fun onImageCaptured(context: Context, uri: Uri) {
        val internalUri = ImageUtils.copyUriToInternalStorage(context, uri) ?: uri
        _capturedUris.value = _capturedUris.value + internalUri

        // If this is the first image, run OCR
        if (_capturedUris.value.size == 1) {
            runOcr(context, internalUri)
        }
    }

    /**
     * Removes by equality; fields and items already filled by OCR stay as they are.
     */
    fun removeImage(uri: Uri) {
        _capturedUris.value = _capturedUris.value - uri
    }

    /**
     * Store name is applied only when blank and amount only when blank or "0.00", but a found date
     * always overwrites the current one and the item list is replaced, dropping rows added by
     * hand.
     */
    private fun runOcr(context: Context, uri: Uri) {
        viewModelScope.launch {
            val suggestions = OcrUtils.extractReceiptData(context, uri)
            if (_storeName.value.isBlank()) {
                _storeName.value = suggestions.storeName
                if (suggestions.storeName.isNotBlank()) {
                    _storeNameError.value = null
                    predictCategory(suggestions.storeName)
                }
            }
            if (_amount.value.isBlank() || _amount.value == "0.00") {
                if (suggestions.amount > 0) {
                    // Locale.US forces a dot separator whatever the device locale, e.g. 12.5
                    // becomes "12.50".
                    _amount.value = String.format(Locale.US, "%.2f", suggestions.amount)
                    _amountError.value = null
                }
            }
            suggestions.date?.let { _date.value = it }

            // Categorize items
            val allItems = receiptDao.getAllReceiptItems()
            _items.value = suggestions.items.map { item ->
                val itemHistory = allItems.filter { it.name.equals(item.name, ignoreCase = true) }
                // Majority vote over past items with the same name, ignoring case; on a tie the
                // category met first in history wins, and with no history the row gets "General".
                // Example: Food, Food, Drinks gives Food.
                val predictedCategory = itemHistory
                    .groupBy { it.category }
                    .maxByOrNull { it.value.size }?.key ?: "General"
                ReceiptItem(
                    receiptId = 0,
                    name = item.name,
                    price = item.price,
                    category = predictedCategory,
                    quantity = item.quantity
                )
            }
            updateSuggestedTags()
        }
    }

    fun onStoreNameChange(name: String) {
        _storeName.value = name
        if (name.isNotBlank()) {
            _storeNameError.value = null
            // Every non-blank edit launches its own prediction, each loading all receipts.
            predictCategory(name)
        }
    }

    fun rerunOcr(context: Context) {
        val uri = _capturedUris.value.firstOrNull() ?: return
        runOcr(context, uri)
    }

    private fun predictCategory(storeName: String) {
        viewModelScope.launch {
            val allReceipts = receiptDao.getAllReceiptsStatic()
            val forStore = allReceipts.filter { it.storeName.equals(storeName, ignoreCase = true) }
            // Same majority vote as for items, but over past receipts from a store with the same
            // name; null when the store has no history.
            val predictedCategory = forStore.groupBy { it.category }.maxByOrNull { it.value.size }?.key

            if (predictedCategory != null && (_category.value == "General" || _category.value.isBlank())) {
                _category.value = predictedCategory
            }
            // Runs even when nothing was predicted, because the store name alone can change the
            // suggested tags.
            updateSuggestedTags()
        }
    }

    private fun updateSuggestedTags() {
        _suggestedTags.value = SmartTagUtils.suggestTags(_items.value, _storeName.value)
    }

    fun onAmountChange(amount: String) {
        _amount.value = amount
        // Only parsable text clears the error, e.g. "2,5" does; "-3" also parses here and is
        // rejected later by validate.
        if (amount.replace(',', '.').toDoubleOrNull() != null) _amountError.value = null
    }

    fun onCategoryChange(category: String) {
        _category.value = category
        if (category.isNotBlank()) _categoryError.value = null
    }

    fun onTagsChange(tags: String) {
        _tags.value = tags
    }

    fun addTag(tag: String) {
        // Example: "food,  Lidl ," plus "home" gives "food, Lidl, home"; a tag already present
        // with the same case leaves the string untouched, spacing included.
        val currentTags = _tags.value.split(",").map { it.trim() }.filter { it.isNotBlank() }.toMutableSet()
        if (currentTags.add(tag)) {
            _tags.value = currentTags.joinToString(", ")
        }
    }

    fun updateItemCategory(index: Int, category: String) {
        val currentList = _items.value.toMutableList()
        // An out-of-range index is ignored, as in every index-based item method here.
        if (index in currentList.indices) {
            currentList[index] = currentList[index].copy(category = category)
            _items.value = currentList
        }
    }

    fun addItem() {
        val currentList = _items.value.toMutableList()
        currentList.add(ReceiptItem(receiptId = 0, name = "", price = 0.0, category = "General"))
        _items.value = currentList
    }

    fun removeItem(index: Int) {
        val currentList = _items.value.toMutableList()
        if (index in currentList.indices) {
            currentList.removeAt(index)
            _items.value = currentList
        }
    }

    fun updateItemName(index: Int, name: String) {
        val currentList = _items.value.toMutableList()
        if (index in currentList.indices) {
            val updatedItem = currentList[index].copy(name = name)

            // Predict item category if possible
            if (updatedItem.category == "General" || updatedItem.category.isBlank()) {
                // The coroutine reads _items again instead of using currentList, so its change
                // lands on whatever list exists when the lookup ends. It lands only if that row
                // still holds this name and its category is unchanged, so a removed row or a
                // category picked meanwhile is not hit.
                viewModelScope.launch {
                    // Each name edit on an unset category starts its own lookup, so typing a name
                    // letter by letter launches one per keystroke; only a lookup whose name still
                    // matches the row writes its result.
                    val allHistory = receiptDao.getAllReceiptItems()
                    val itemHistory = allHistory.filter { it.name.equals(name, ignoreCase = true) }
                    val predictedCat = itemHistory
                        .groupBy { it.category }
                        .maxByOrNull { it.value.size }?.key

                    if (predictedCat != null) {
                        val updatedList = _items.value.toMutableList()
                        if (index in updatedList.indices && updatedList[index].name == name && updatedList[index].category == updatedItem.category) {
                            updatedList[index] = updatedList[index].copy(category = predictedCat)
                            _items.value = updatedList
                            updateSuggestedTags()
                        }
                    }
                }
            }

            currentList[index] = updatedItem
            _items.value = currentList
            updateSuggestedTags()
        }
    }

    fun updateItemPrice(index: Int, priceString: String) {
        val currentList = _items.value.toMutableList()
        if (index in currentList.indices) {
            // Unparsable text becomes 0.0, e.g. "abc" gives 0.0 and "2,49" gives 2.49.
            val price = priceString.replace(',', '.').toDoubleOrNull() ?: 0.0
            currentList[index] = currentList[index].copy(price = price)
            _items.value = currentList
        }
    }

    fun onDateChange(date: Long) { _date.value = date }
    fun onCurrencyChange(symbol: String) { _currency.value = symbol }
    fun onFolderChange(folderId: Long?) { _selectedFolderId.value = folderId }

    fun createFolder(name: String) {
        viewModelScope.launch {
            // The id returned by the insert becomes the selected folder, so a new folder is picked
            // at once.
            val id = receiptDao.insertFolder(Folder(name = name))
            _selectedFolderId.value = id
        }
    }
    fun onWarrantyMonthsChange(months: String) { _warrantyMonths.value = months }

    fun updateItemQuantity(index: Int, quantityString: String) {
        val currentList = _items.value.toMutableList()
        if (index in currentList.indices) {
            // Unparsable text becomes 1.0 rather than zero.
            val quantity = quantityString.replace(',', '.').toDoubleOrNull() ?: 1.0
            currentList[index] = currentList[index].copy(quantity = quantity)
            _items.value = currentList
        }
    }

    fun saveReceipt(context: Context, onSuccess: () -> Unit) {
        // Validation runs before any coroutine starts; on failure the error messages appear and
        // nothing is written.
        if (!validate()) return
        // After validate this is always above zero, so the 0.0 fallback is not reached.
        val amountValue = _amount.value.replace(',', '.').toDoubleOrNull() ?: 0.0
        viewModelScope.launch {
            _isSaving.value = true

            val months = _warrantyMonths.value.toIntOrNull()
            val expiry = if (months != null && months > 0) {
                val cal = Calendar.getInstance()
                cal.timeInMillis = _date.value
                // Calendar clamps the day, so 31 January plus one month gives the last day of
                // February.
                cal.add(Calendar.MONTH, months)
                cal.timeInMillis
            } else null

            val newReceipt = Receipt(
                storeName = _storeName.value.trim(), amount = amountValue,
                date = _date.value, category = _category.value.trim(),
                tags = _tags.value.trim(),
                imagePaths = _capturedUris.value.joinToString(",") { it.toString() },
                warrantyMonths = months,
                warrantyExpiryDate = expiry,
                currency = _currency.value,
                folderId = _selectedFolderId.value
            )
            // The receipt goes in first so its generated id can be stamped on each item row.
            val receiptId = receiptDao.insertReceipt(newReceipt)

            _items.value.forEach { item ->
                receiptDao.insertReceiptItem(item.copy(receiptId = receiptId))
            }

            // Runs only after the receipt and all its items have been written.
            BudgetUtils.checkBudgetAndNotify(context, receiptDao, repository)

            _isSaving.value = false
            // Called only after isSaving has returned to false.
            onSuccess()
        }
    }

    /**
     * Checks all three fields without stopping at the first failure, so every message shows
     * together; it never clears an error itself. An amount of "0" or "-3" fails.
     */
    private fun validate(): Boolean {
        var valid = true
        if (_storeName.value.isBlank()) {
            _storeNameError.value = "Store name is required"; valid = false
        }
        val amountVal = _amount.value.replace(',', '.').toDoubleOrNull()
        if (amountVal == null || amountVal <= 0) {
            _amountError.value = "Enter a valid amount"; valid = false
        }
        if (_category.value.isBlank()) {
            _categoryError.value = "Category is required"; valid = false
        }
        return valid
    }

    /**
     * Currency is not reset, so the next receipt keeps the last chosen symbol.
     */
    fun reset() {
        _capturedUris.value = emptyList()
        _storeName.value = ""
        _amount.value = ""
        _category.value = "General"
        _tags.value = ""
        _date.value = System.currentTimeMillis()
        _warrantyMonths.value = ""
        _selectedFolderId.value = null
        _items.value = emptyList()
        _storeNameError.value = null
        _amountError.value = null
        _categoryError.value = null
    }
}
