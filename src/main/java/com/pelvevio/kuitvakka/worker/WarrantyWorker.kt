/*
 * Background job that reads the warranty-alert preference and, when it is on, loads every stored
 * receipt and posts a notification for each one whose warranty expires after now and within the
 * next 30 days. An exception while loading receipts or posting alerts makes the run retry instead
 * of succeeding.
 */
package com.pelvevio.kuitvakka.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.pelvevio.kuitvakka.data.AppDatabase
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import com.pelvevio.kuitvakka.util.NotificationHelper
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.first

class WarrantyWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val prefs = UserPreferencesRepository(applicationContext)
        val areAlertsEnabled = prefs.warrantyAlertsEnabled.first()

        // Disabled alerts still report success, so the job is not retried.
        if (!areAlertsEnabled) return Result.success()

        return try {
            val db = AppDatabase.getDatabase(applicationContext)
            val receipts = db.receiptDao().getAllReceiptsStatic()

            val now = System.currentTimeMillis()
            // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which exceeds Int's maximum; the 30L
            // keeps the product in Long.
            val thirtyDaysFromNow = now + (30L * 24 * 60 * 60 * 1000)

            receipts.forEach { receipt ->
                val expiryDate = receipt.warrantyExpiryDate
                if (expiryDate != null) {
                    // The lower bound now + 1 skips warranties expiring this instant or already
                    // expired, while the upper bound is inclusive.
                    if (expiryDate in (now + 1)..thirtyDaysFromNow) {
                        // Formats the expiry using the device's default locale.
                        val dateString = DateFormat.getDateInstance().format(Date(expiryDate))
                        NotificationHelper.showWarrantyAlert(
                            applicationContext,
                            receipt.id,
                            receipt.storeName,
                            dateString
                        )
                    }
                }
            }
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
