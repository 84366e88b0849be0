/*
 * Holds the editable state of one stored receipt as separate StateFlows. init loads these from the
 * DAO once. The change handlers then edit them, and saveReceipt writes them back only after
 * validate passes. Item rows are changed by index: each edit copies the list and replaces an
 * element. Past receipts and items are used to guess categories for store names and item names. On
 * save the receipt row is overwritten, and its item rows are deleted and inserted again from the
 * current list.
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

class ReceiptEditViewModel(
    private val receiptId: Long,
    private val receiptDao: ReceiptDao,
    private val repository: UserPreferencesRepository
) : ViewModel() {

    /**
     * Set to the receipt as read in loadReceipt, and stays null when receiptId matched no row.
     */
    private val _originalReceipt = MutableStateFlow<Receipt?>(null)
    
    /**
     * Receipt stores its images as one comma-joined string; loadReceipt splits it into this list
     * and saveReceipt joins it back with ",".
     */
    private val _imagePaths = MutableStateFlow<List<String>>(emptyList())
    val imagePaths: StateFlow<List<String>> = _imagePaths.asStateFlow()

    private val _storeName = MutableStateFlow("")
    val storeName: StateFlow<String> = _storeName.asStateFlow()

    private val _amount = MutableStateFlow("")
    val amount: StateFlow<String> = _amount.asStateFlow()

    /**
     * "General" works as the not-yet-chosen value: predictCategory and updateItemName only
     * overwrite a category that is "General" or blank.
     */
    private val _category = MutableStateFlow("General")
    val category: StateFlow<String> = _category.asStateFlow()

    private val _tags = MutableStateFlow("")
    val tags: StateFlow<String> = _tags.asStateFlow()

    /**
     * Starts at the current time and is replaced by the stored date when the receipt loads.
     */
    private val _date = MutableStateFlow(System.currentTimeMillis())
    val date: StateFlow<Long> = _date.asStateFlow()

    /**
     * Kept as raw text; saveReceipt parses it with toIntOrNull, so any non-integer input is saved
     * as null.
     */
    private val _warrantyMonths = MutableStateFlow("")
    val warrantyMonths: StateFlow<String> = _warrantyMonths.asStateFlow()

    private val _currency = MutableStateFlow("€")
    val currency: StateFlow<String> = _currency.asStateFlow()

    private val _selectedFolderId = MutableStateFlow<Long?>(null)
    val selectedFolderId: StateFlow<Long?> = _selectedFolderId.asStateFlow()

    /**
     * Recomputed by updateSuggestedTags from the current items and store name, so it goes stale
     * unless that is called after those change.
     */
    private val _suggestedTags = MutableStateFlow<Set<String>>(emptySet())
    val suggestedTags: StateFlow<Set<String>> = _suggestedTags.asStateFlow()

    private val _items = MutableStateFlow<List<ReceiptItem>>(emptyList())
    val items: StateFlow<List<ReceiptItem>> = _items.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    // Errors
    private val _storeNameError = MutableStateFlow<String?>(null)
    /**
     * The three error flows are set only by validate and cleared by the matching change handler
     * once its input is acceptable.
     */
    val storeNameError: StateFlow<String?> = _storeNameError.asStateFlow()

    private val _amountError = MutableStateFlow<String?>(null)
    val amountError: StateFlow<String?> = _amountError.asStateFlow()

    private val _categoryError = MutableStateFlow<String?>(null)
    val categoryError: StateFlow<String?> = _categoryError.asStateFlow()

    /**
     * Shows this fallback list until the repository emits, and keeps collecting upstream for 5
     * seconds after the last subscriber leaves.
     */
    val availableCurrencies: StateFlow<List<String>> = repository.availableCurrencies
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf("€", "$", "£", "¥", "kr"))

    /**
     * Example: stored categories "Food", "", "Food", "Tools" give ["Food", "General", "Tools"],
     * because blanks are dropped, duplicates are removed, "General" is always added and the result
     * is sorted.
     */
    val existingCategories: StateFlow<List<String>> = receiptDao.getAllReceipts()
        .map { receipts ->
            val categories = receipts.map { it.category }
                .filter { it.isNotBlank() }
                .distinct()
                .toMutableList()
            if (!categories.contains("General")) {
                categories.add("General")
            }
            categories.sorted()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf("General"))

    val allFolders: StateFlow<List<Folder>> = receiptDao.getAllFolders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        loadReceipt()
    }

    private fun loadReceipt() {
        viewModelScope.launch {
            // When no receipt has this id, nothing below runs and every field keeps its default.
            val receipt = receiptDao.getReceiptById(receiptId)
            if (receipt != null) {
                _originalReceipt.value = receipt
                // Blank pieces are dropped, so "a,,b" gives [a, b] and an empty string gives an
                // empty list.
                _imagePaths.value = receipt.imagePaths.split(",").filter { it.isNotBlank() }
                _storeName.value = receipt.storeName
                // Locale.US fixes the decimal point, so 12.5 shows as "12.50", and the later
                // parsing of that text does not depend on the device locale.
                _amount.value = String.format(Locale.US, "%.2f", receipt.amount)
                _category.value = receipt.category
                _tags.value = receipt.tags
                _date.value = receipt.date
                _warrantyMonths.value = receipt.warrantyMonths?.toString() ?: ""
                _currency.value = receipt.currency
                _selectedFolderId.value = receipt.folderId
                
                // first() takes one snapshot of the item flow, so later database changes do not
                // reach this list.
                val itemsList = receiptDao.getItemsForReceipt(receiptId).first()
                _items.value = itemsList
                // Runs after both the items and the store name are set, because suggestions depend
                // on both.
                updateSuggestedTags()
            }
        }
    }

    private fun updateSuggestedTags() {
        _suggestedTags.value = SmartTagUtils.suggestTags(_items.value, _storeName.value)
    }

    fun onImageCaptured(context: Context, uri: Uri) {
        // Falls back to the original uri string when the copy returns null.
        val internalUri = ImageUtils.copyUriToInternalStorage(context, uri)
        _imagePaths.value = _imagePaths.value + (internalUri?.toString() ?: uri.toString())
    }

    fun removeImage(path: String) {
        // List minus removes only the first matching entry, so a path added twice keeps one copy.
        _imagePaths.value = _imagePaths.value - path
    }

    fun onStoreNameChange(name: String) {
        _storeName.value = name
        // A blank name leaves any existing error in place and skips category prediction.
        if (name.isNotBlank()) {
            _storeNameError.value = null
            predictCategory(name)
        }
        updateSuggestedTags()
    }

    /**
     * Reads only the first image, and replaces the whole item list, so manual item edits are lost.
     */
    fun rerunOcr(context: Context) {
        val images = _imagePaths.value
        if (images.isEmpty()) return
        
        viewModelScope.launch {
            val firstImage = Uri.parse(images.first())
            val suggestedData = OcrUtils.extractReceiptData(context, firstImage)
            
            // "Unknown Store" counts as no result, so the current name is kept.
            if (suggestedData.storeName.isNotBlank() && suggestedData.storeName != "Unknown Store") {
                _storeName.value = suggestedData.storeName
                predictCategory(suggestedData.storeName)
            }
            if (suggestedData.amount > 0.0) {
                _amount.value = String.format(Locale.US, "%.2f", suggestedData.amount)
                _amountError.value = null
            }
            // A missing date keeps the current one.
            suggestedData.date?.let { _date.value = it }
            
            val allItems = receiptDao.getAllReceiptItems()
            val suggestedItems = suggestedData.items.map { item ->
                val matched = allItems.filter { it.name.equals(item.name, ignoreCase = true) }
                // Majority vote over past items whose name matches ignoring case: two "Food" and
                // one "Drinks" give "Food"; a name never seen before gives "General".
                val predictedCat = matched.groupBy { it.category }
                    .maxByOrNull { it.value.size }?.key ?: "General"
                
                ReceiptItem(
                    receiptId = receiptId,
                    name = item.name,
                    price = item.price,
                    category = predictedCat,
                    quantity = item.quantity
                )
            }
            _items.value = suggestedItems
            updateSuggestedTags()
        }
    }

    /**
     * Runs in a coroutine, so the guess can land after later edits; it still changes only a
     * category that is "General" or blank, so a chosen category is kept.
     */
    private fun predictCategory(storeName: String) {
        viewModelScope.launch {
            val allReceipts = receiptDao.getAllReceiptsStatic()
            val matched = allReceipts.filter { it.storeName.equals(storeName, ignoreCase = true) }
            val predictedCat = matched.groupBy { it.category }
                .maxByOrNull { it.value.size }?.key
            
            if (predictedCat != null && (_category.value == "General" || _category.value.isBlank())) {
                _category.value = predictedCat
            }
        }
    }

    fun onAmountChange(amount: String) {
        _amount.value = amount
        // A comma counts as the decimal separator, so "3,5" clears the error; invalid text does
        // not set one here, because only validate does.
        if (amount.replace(',', '.').toDoubleOrNull() != null) {
            _amountError.value = null
        }
    }

    fun onCategoryChange(category: String) {
        _category.value = category
        if (category.isNotBlank()) {
            _categoryError.value = null
        }
    }

    fun onTagsChange(tags: String) {
        _tags.value = tags
    }

    fun calculateSumFromItems() {
        // Example: items 2.50 × 2 and 1.00 × 1 give "6.00".
        val sum = _items.value.sumOf { it.price * it.quantity }
        _amount.value = String.format(Locale.US, "%.2f", sum)
        _amountError.value = null
    }

    fun addTag(tag: String) {
        // The existing tags are split on commas, trimmed and deduplicated in order, so "food,
        // work" plus "home" becomes "food, work, home"; adding a tag that is already there changes
        // nothing.
        val currentTags = _tags.value.split(",").map { it.trim() }.filter { it.isNotBlank() }.toMutableSet()
        if (currentTags.add(tag)) {
            _tags.value = currentTags.joinToString(", ")
        }
    }

    fun updateItemCategory(index: Int, category: String) {
        // Works on a copy and assigns a new list, because StateFlow drops a value equal to the
        // current one, so mutating the held list in place would not be emitted.
        val currentList = _items.value.toMutableList()
        if (index in currentList.indices) {
            currentList[index] = currentList[index].copy(category = category)
            _items.value = currentList
        }
    }

    /**
     * The new row starts empty with price 0 and category "General", so updateItemName can still
     * predict its category.
     */
    fun addItem() {
        val currentList = _items.value.toMutableList()
        currentList.add(
            ReceiptItem(
                receiptId = receiptId,
                name = "",
                price = 0.0,
                category = "General"
            )
        )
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
            
            // Only a row whose category is "General" or blank gets a predicted category; the
            // lookup runs in the background.
            if (updatedItem.category == "General" || updatedItem.category.isBlank()) {
                viewModelScope.launch {
                    val allItems = receiptDao.getAllReceiptItems()
                    val matched = allItems.filter { it.name.equals(name, ignoreCase = true) }
                    val predictedCat = matched.groupBy { it.category }
                        .maxByOrNull { it.value.size }?.key
                    
                    if (predictedCat != null) {
                        // The list is re-read here because the lookup above finishes later, and
                        // writing the earlier copy would drop edits made meanwhile. The prediction
                        // lands only if that row still holds this name and its category is
                        // unchanged, so a removed row or a category picked meanwhile is not hit.
                        val latestList = _items.value.toMutableList()
                        if (index in latestList.indices && latestList[index].name == name && latestList[index].category == updatedItem.category) {
                            latestList[index] = latestList[index].copy(category = predictedCat)
                            _items.value = latestList
                            updateSuggestedTags()
                        }
                    }
                }
            }

            // The name is written at once, without waiting for the prediction above.
            currentList[index] = updatedItem
            _items.value = currentList
            updateSuggestedTags()
        }
    }

    fun updateItemPrice(index: Int, priceString: String) {
        val currentList = _items.value.toMutableList()
        if (index in currentList.indices) {
            // Unparseable text becomes 0.0, and "1,5" parses as 1.5.
            val price = priceString.replace(',', '.').toDoubleOrNull() ?: 0.0
            currentList[index] = currentList[index].copy(price = price)
            _items.value = currentList
        }
    }

    fun updateItemQuantity(index: Int, quantityString: String) {
        val currentList = _items.value.toMutableList()
        if (index in currentList.indices) {
            // Unparseable quantity becomes 1.0 rather than 0, so the row still counts in
            // calculateSumFromItems.
            val qty = quantityString.replace(',', '.').toDoubleOrNull() ?: 1.0
            currentList[index] = currentList[index].copy(quantity = qty)
            _items.value = currentList
        }
    }

    fun onDateChange(date: Long) {
        _date.value = date
    }

    fun onCurrencyChange(symbol: String) {
        _currency.value = symbol
    }

    fun onFolderChange(folderId: Long?) {
        _selectedFolderId.value = folderId
    }

    fun createFolder(name: String) {
        viewModelScope.launch {
            val newFolder = Folder(name = name)
            // The id returned by the insert becomes the selected folder.
            val id = receiptDao.insertFolder(newFolder)
            _selectedFolderId.value = id
        }
    }

    fun onWarrantyMonthsChange(months: String) {
        _warrantyMonths.value = months
    }

    fun saveReceipt(onSuccess: () -> Unit) {
        // Validation runs at once, before any coroutine, so a failed check leaves isSaving false.
        if (!validate()) return

        val amountVal = _amount.value.replace(',', '.').toDoubleOrNull() ?: 0.0

        viewModelScope.launch {
            _isSaving.value = true
            val wMonths = _warrantyMonths.value.toIntOrNull()
            // Calendar.add moves by calendar months: a date of 31 January plus 1 month becomes the
            // last day of February. Zero or negative months store the number but no expiry date.
            val warrantyExpiry = if (wMonths != null && wMonths > 0) {
                val cal = Calendar.getInstance()
                cal.timeInMillis = _date.value
                cal.add(Calendar.MONTH, wMonths)
                cal.timeInMillis
            } else {
                null
            }

            val updatedReceipt = Receipt(
                id = receiptId,
                storeName = _storeName.value.trim(),
                amount = amountVal,
                date = _date.value,
                category = _category.value.trim(),
                tags = _tags.value.trim(),
                imagePaths = _imagePaths.value.joinToString(","),
                warrantyMonths = wMonths,
                warrantyExpiryDate = warrantyExpiry,
                currency = _currency.value,
                folderId = _selectedFolderId.value
            )
            // The whole row for receiptId is replaced with the values edited here.
            receiptDao.updateReceipt(updatedReceipt)

            // Update items (delete old and insert new)
            receiptDao.deleteItemsForReceipt(receiptId)
            _items.value.forEach { item ->
                receiptDao.insertReceiptItem(item.copy(id = 0, receiptId = receiptId))
            }

            _isSaving.value = false
            // Called only after every write has finished.
            onSuccess()
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors appear together;
     * it never clears an error, because the change handlers do that.
     */
    private fun validate(): Boolean {
        var isValid = true

        if (_storeName.value.isBlank()) {
            _storeNameError.value = "Store name is required"
            isValid = false
        }

        val amountVal = _amount.value.replace(',', '.').toDoubleOrNull()
        if (amountVal == null || amountVal <= 0.0) {
            _amountError.value = "Enter a valid amount"
            isValid = false
        }

        if (_category.value.isBlank()) {
            _categoryError.value = "Category is required"
            isValid = false
        }

        return isValid
    }
}
