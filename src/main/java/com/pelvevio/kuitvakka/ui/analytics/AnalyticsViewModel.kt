/*
 * Builds spending analytics from stored receipts, filtered by the chosen date range and folder and
 * converted into the user's currency. A single combined flow merges the receipt stream, the three
 * selection states and the currency preferences, then filters and converts the receipts. Monthly,
 * category, top-store, average and recurring-expense results each map that list and share it
 * through stateIn. Upstream work keeps running for five seconds after the last collector leaves.
 * The selection methods write the mutable states, and each write makes every derived flow
 * recompute.
 */
package com.pelvevio.kuitvakka.ui.analytics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.kuitvakka.data.Folder
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class AnalyticsViewModel(
    private val receiptDao: ReceiptDao,
    private val repository: UserPreferencesRepository
) : ViewModel() {

    /**
     * Starts at ALL_TIME, so every receipt counts until a range is picked.
     */
    private val _selectedDateRange = MutableStateFlow(DateRange.ALL_TIME)
    val selectedDateRange: StateFlow<DateRange> = _selectedDateRange.asStateFlow()

    /**
     * Read only when the range is CUSTOM; if it is null there, the filter falls back to no lower
     * or upper bound.
     */
    private val _customDateRange = MutableStateFlow<Pair<Long, Long>?>(null)
    val customDateRange: StateFlow<Pair<Long, Long>?> = _customDateRange.asStateFlow()

    private val _selectedFolderId = MutableStateFlow<Long?>(null)
    val selectedFolderId: StateFlow<Long?> = _selectedFolderId.asStateFlow()

    val allFolders: StateFlow<List<Folder>> = receiptDao.getAllFolders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This flow is cold, so each derived StateFlow below collects it separately and repeats the
     * filtering and conversion. The three selection flows are packed into a Triple and
     * destructured in the lambda.
     */
    private val filteredReceipts: Flow<List<Receipt>> = combine(
        receiptDao.getAllReceipts(),
        combine(_selectedDateRange, _customDateRange, _selectedFolderId) { range, custom, folderId ->
            Triple(range, custom, folderId)
        },
        repository.currencySymbol,
        repository.currencyRates
    ) { receipts, (dateRange, customRange, folderId), targetCurrency, rates ->
        val cutoffTime = when (dateRange) {
            DateRange.ALL_TIME -> 0L
            // Counts back from the current moment and keeps the time of day, so the window slides
            // with each recomputation.
            DateRange.LAST_3_MONTHS -> Calendar.getInstance().apply { add(Calendar.MONTH, -3) }.timeInMillis
            DateRange.LAST_6_MONTHS -> Calendar.getInstance().apply { add(Calendar.MONTH, -6) }.timeInMillis
            DateRange.LAST_YEAR -> Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis
            // Midnight on the first day of the current month, in the device's default time zone.
            DateRange.CURRENT_MONTH -> {
                val cal = Calendar.getInstance().apply { 
                    set(Calendar.DAY_OF_MONTH, 1)
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                cal.timeInMillis
            }
            DateRange.CUSTOM -> customRange?.first ?: 0L
        }
        
        // Only a custom range has an upper bound; every other range is open-ended.
        val endTime = if (dateRange == DateRange.CUSTOM && customRange != null) {
            customRange.second
        } else {
            Long.MAX_VALUE
        }

        // Both bounds are inclusive, and a null folderId matches receipts in any folder.
        receipts.filter { 
            it.date >= cutoffTime && 
            it.date <= endTime && 
            (folderId == null || it.folderId == folderId) 
        }.map { receipt ->
            if (receipt.currency != targetCurrency) {
                // Divides by the rate for the receipt's own currency, so 20.0 at rate 2.0 becomes
                // 10.0. A missing rate means 1.0, which keeps the number and only relabels the
                // currency.
                val rate = rates[receipt.currency] ?: 1.0
                receipt.copy(amount = receipt.amount / rate, currency = targetCurrency)
            } else {
                receipt
            }
        }
    }

    val monthlySpending: StateFlow<Map<String, Double>> = filteredReceipts
        .map { receipts ->
            val formatter = SimpleDateFormat("MMM yyyy", Locale.US)
            // Sorting first lets groupBy, which keeps keys in first-seen order, return months in
            // chronological order.
            receipts
                .sortedBy { it.date }
                .groupBy { formatter.format(Date(it.date)) }
                .mapValues { it.value.sumOf { receipt -> receipt.amount } }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    val categorySpending: StateFlow<Map<String, Double>> = filteredReceipts
        .map { receipts ->
            receipts
                .groupBy { it.category }
                .mapValues { it.value.sumOf { receipt -> receipt.amount } }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * toMap keeps the descending order, so callers see the largest of at most five stores first.
     */
    val topStores: StateFlow<Map<String, Double>> = filteredReceipts
        .map { receipts ->
            receipts
                .groupBy { it.storeName }
                .mapValues { it.value.sumOf { receipt -> receipt.amount } }
                .toList()
                .sortedByDescending { it.second }
                .take(5)
                .toMap()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * Returns 0.0 for an empty list instead of dividing by zero.
     */
    val averageReceiptValue: StateFlow<Double> = filteredReceipts
        .map { receipts ->
            if (receipts.isEmpty()) 0.0 else receipts.sumOf { it.amount } / receipts.size
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    val recurringExpenses: StateFlow<List<RecurringExpense>> = filteredReceipts
        .map { receipts ->
            val formatter = SimpleDateFormat("MMM yyyy", Locale.US)
            // A store counts as recurring when its receipts fall in at least two distinct months.
            // Its category comes from its first receipt. For example, 10, 20 and 30 spread across
            // January and February give an average of 20.0 and a frequencyMonths of 2.
            receipts
                .groupBy { it.storeName }
                .filter { (_, storeReceipts) ->
                    storeReceipts
                        .map { formatter.format(Date(it.date)) }
                        .distinct()
                        .size >= 2
                }
                .map { (store, storeReceipts) ->
                    RecurringExpense(
                        storeName = store,
                        category = storeReceipts.first().category,
                        averageAmount = storeReceipts.sumOf { it.amount } / storeReceipts.size,
                        frequencyMonths = storeReceipts.map { formatter.format(Date(it.date)) }.distinct().size
                    )
                }
                .sortedByDescending { it.averageAmount }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun onDateRangeSelected(range: DateRange) {
        _selectedDateRange.value = range
    }

    /**
     * The pair is stored before switching to CUSTOM, so the filter never applies CUSTOM with a
     * stale pair.
     */
    fun onCustomDateRangeSelected(start: Long, end: Long) {
        _customDateRange.value = start to end
        _selectedDateRange.value = DateRange.CUSTOM
    }

    /**
     * Passing null removes the folder filter.
     */
    fun onFolderSelected(folderId: Long?) {
        _selectedFolderId.value = folderId
    }
}
