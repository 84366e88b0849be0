/*
 * Turns the receipt table, folder table and user preferences into StateFlows for the dashboard
 * screen. Receipts go through CurrencyUtils.normalizeReceipts with the chosen currency symbol and
 * rates before anything is summed. The recent list, the folder list and the receipt counts read
 * the DAO flows directly. Each StateFlow starts from an empty or zero value and keeps its upstream
 * running for five seconds after its last collector leaves.
 */
package com.pelvevio.kuitvakka.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import com.pelvevio.kuitvakka.util.CurrencyUtils
import java.util.Calendar
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class DashboardViewModel(private val receiptDao: ReceiptDao, private val repository: UserPreferencesRepository) : ViewModel() {

    /**
     * Reads 0.0 until the repository emits its first value.
     */
    val monthlyBudget = repository.monthlyBudget
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * This is a cold flow, not a StateFlow, so each state below that collects it runs its own
     * combine over the DAO and preference flows. It recomputes whenever any of the three sources
     * emits.
     */
    private val normalizedReceipts = combine(
        receiptDao.getAllReceipts(),
        repository.currencySymbol,
        repository.currencyRates
    ) { receipts, base, rates -> CurrencyUtils.normalizeReceipts(receipts, base, rates) }

    /**
     * Unconverted receipts, the first five in the order the DAO returns them.
     */
    val recentReceipts = receiptDao.getAllReceipts()
        .map { it.take(5) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allFolders = receiptDao.getAllFolders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Sums every normalized receipt, with no date filter.
     */
    val totalSpending = normalizedReceipts
        .map { receipts -> receipts.sumOf { it.amount } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    // Monthly spending comparison (normalized)
    val monthlyComparison = normalizedReceipts
        .map { receipts ->
            val now = Calendar.getInstance()
            // The month and year are read on each emission, so the split into months only moves
            // forward when an upstream flow emits.
            val currentMonth = now.get(Calendar.MONTH)
            val currentYear = now.get(Calendar.YEAR)

            // Previous month
            now.add(Calendar.MONTH, -1)
            // Calendar.add carries across the year, so in January this gives December with the
            // previous year.
            val lastMonth = now.get(Calendar.MONTH)
            val lastMonthYear = now.get(Calendar.YEAR)

            val currentMonthSpending = receipts
                .filter {
                    // Month and year are taken in the device's default time zone.
                    val cal = Calendar.getInstance().apply { timeInMillis = it.date }
                    cal.get(Calendar.MONTH) == currentMonth && cal.get(Calendar.YEAR) == currentYear
                }
                .sumOf { it.amount }

            val lastMonthSpending = receipts
                .filter {
                    val cal = Calendar.getInstance().apply { timeInMillis = it.date }
                    cal.get(Calendar.MONTH) == lastMonth && cal.get(Calendar.YEAR) == lastMonthYear
                }
                .sumOf { it.amount }

            SpendingComparison(currentMonthSpending, lastMonthSpending)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SpendingComparison(0.0, 0.0))

    // This Week Statistics
    val weekStatistics = combine(
        receiptDao.getAllReceipts(),
        normalizedReceipts
    ) { allReceiptsRaw, allReceiptsNorm ->
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Moves back to the locale's first day of the current week, at the midnight set above.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
        val startOfWeek = calendar.timeInMillis

        val thisWeekReceiptsNorm = allReceiptsNorm.filter { it.date >= startOfWeek }
        // The receipt count uses the raw list and the total uses the normalized list. The date
        // filter has no upper bound.
        val thisWeekReceiptsRaw = allReceiptsRaw.filter { it.date >= startOfWeek }

        // Active warranties are counted over all receipts, not only this week's, against the time
        // of each emission.
        WeekStats(
            receiptCount = thisWeekReceiptsRaw.size,
            totalAmount = thisWeekReceiptsNorm.sumOf { it.amount },
            activeWarranties = allReceiptsRaw.count { it.warrantyExpiryDate != null && it.warrantyExpiryDate > System.currentTimeMillis() }
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), WeekStats(0, 0.0, 0))

    // Spending by Category (normalized)
    val spendingByCategory = normalizedReceipts
        .map { receipts ->
            receipts.groupBy { it.category }
                .mapValues { (_, categoryReceipts) ->
                    categoryReceipts.sumOf { it.amount }
                }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())
}
