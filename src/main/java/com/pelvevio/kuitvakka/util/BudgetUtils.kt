package com.pelvevio.kuitvakka.util

import android.content.Context
import com.pelvevio.kuitvakka.R
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

object BudgetUtils {
    /**
     * Compares this calendar month's spending, in the base currency, with the monthly budget:
     * level 1 at 80 % or more, level 2 at 100 % or more. A level is notified once a month; only
     * a higher one notifies again.
     */
    suspend fun checkBudgetAndNotify(context: Context, receiptDao: ReceiptDao, repository: UserPreferencesRepository) {
        val budget = repository.monthlyBudget.first()
        if (budget <= 0) return

        // This calendar month's receipts are those whose date gives the same year and month.
        val monthFormat = SimpleDateFormat("yyyy-MM", Locale.US)
        val month = monthFormat.format(Date())
        val thisMonth = receiptDao.getAllReceiptsStatic().filter { monthFormat.format(Date(it.date)) == month }
        val spent = CurrencyUtils.normalizeReceipts(
            thisMonth, repository.currencySymbol.first(), repository.currencyRates.first()
        ).sumOf { it.amount }

        val level = when {
            spent >= budget -> 2
            spent >= budget * 0.8 -> 1
            else -> 0
        }
        val last = repository.lastBudgetNotification.first()
        val lastLevel = if (last.month == month) last.type else 0
        if (level > lastLevel) {
            val message = context.getString(if (level == 2) R.string.budget_warning_100 else R.string.budget_warning_80)
            NotificationHelper.showBudgetAlert(context, message)
            repository.saveBudgetNotification(month, level)
        }
    }
}
