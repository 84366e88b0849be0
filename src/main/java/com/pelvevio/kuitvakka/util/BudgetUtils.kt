package com.pelvevio.kuitvakka.util

import android.content.Context
import com.pelvevio.kuitvakka.R
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import java.text.SimpleDateFormat
import java.util.Calendar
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

        val now = Calendar.getInstance()
        val monthStart = (now.clone() as Calendar).apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val nextMonthStart = (monthStart.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
        val thisMonth = receiptDao.getAllReceiptsStatic()
            .filter { it.date >= monthStart.timeInMillis && it.date < nextMonthStart.timeInMillis }
        val spent = CurrencyUtils.normalizeReceipts(
            thisMonth, repository.currencySymbol.first(), repository.currencyRates.first()
        ).sumOf { it.amount }

        val level = when {
            spent >= budget -> 2
            spent >= budget * 0.8 -> 1
            else -> 0
        }
        val month = SimpleDateFormat("yyyy-MM", Locale.US).format(now.time)
        val last = repository.lastBudgetNotification.first()
        val lastLevel = if (last.month == month) last.type else 0
        if (level > lastLevel) {
            val message = context.getString(if (level == 2) R.string.budget_warning_100 else R.string.budget_warning_80)
            NotificationHelper.showBudgetAlert(context, message)
            repository.saveBudgetNotification(month, level)
        }
    }
}
