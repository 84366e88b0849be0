/*
 * Backs up receipts and their items to a document the user picks, and restores them, as JSON
 * through a Moshi adapter; it can also export them as CSV. Each call switches to Dispatchers.IO,
 * reads or writes the whole content through the ContentResolver, and reports success or the caught
 * exception as a Result. Import replaces all stored receipts inside one Room transaction.
 */
package com.pelvevio.kuitvakka.util

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.pelvevio.kuitvakka.data.AppDatabase
import com.pelvevio.kuitvakka.data.BackupData
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BackupUtils {
    /**
     * KotlinJsonAdapterFactory lets Moshi build adapters for Kotlin classes by reflection, so
     * BackupData needs no generated adapter.
     */
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Built once and shared by both export and import, so both use the same JSON shape.
     */
    private val adapter = moshi.adapter(BackupData::class.java)

    suspend fun exportData(context: Context, receiptDao: ReceiptDao, uri: Uri): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // Receipts and items come from two separate DAO reads.
                val receipts = receiptDao.getAllReceiptsStatic()
                val items = receiptDao.getAllReceiptItems()
                val backupData = BackupData(receipts, items)
                
                val json = adapter.toJson(backupData)
                // openOutputStream can return null; this turns that case into a failed Result.
                val outputStream = context.contentResolver.openOutputStream(uri) ?: throw Exception("Failed to open output stream")
                // use closes the stream even if write throws. toByteArray encodes the text as
                // UTF-8.
                outputStream.use { it.write(json.toByteArray()) }
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    suspend fun importData(context: Context, receiptDao: ReceiptDao, uri: Uri): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val inputStream = context.contentResolver.openInputStream(uri) ?: throw Exception("Failed to open input stream")
                // The whole file is read into memory before parsing.
                val jsonString = inputStream.use { it.bufferedReader().readText() }
                // fromJson returns null for the JSON literal null. Malformed JSON throws instead,
                // and both cases end in Result.failure.
                val backupData = adapter.fromJson(jsonString) ?: throw Exception("Failed to parse JSON")
                
                // One transaction on the app's open database: if an insert fails, the delete is
                // rolled back and the stored data stays as it was.
                AppDatabase.getDatabase(context).withTransaction {
                    // Clear existing data
                    receiptDao.deleteAllReceipts()
                    
                    // Insert new data
                    backupData.receipts.forEach { receiptDao.insertReceipt(it) }
                    // Items are inserted only after every receipt is inserted.
                    backupData.items.forEach { receiptDao.insertReceiptItem(it) }
                }
                
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Writes one row per receipt item. A receipt without items still gets one row.
     */
    suspend fun exportCsv(context: Context, receiptDao: ReceiptDao, uri: Uri): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val receipts = receiptDao.getAllReceiptsStatic()
                val items = receiptDao.getAllReceiptItems()
                val csvBuilder = StringBuilder()
                
                // Header
                csvBuilder.append("Date,Store,Category,Item,Price\n")
                
                // Data rows
                receipts.forEach { receipt ->
                    val receiptItems = items.filter { it.receiptId == receipt.id }
                    // The row for a receipt without items leaves Item empty and puts the receipt
                    // amount in the Price column.
                    if (receiptItems.isEmpty()) {
                        // receipt.date is read as epoch milliseconds and formatted in the device's
                        // default time zone.
                        val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(receipt.date))
                        csvBuilder.append("$dateStr,\"${csvEscape(receipt.storeName)}\",\"${csvEscape(receipt.category)}\",,${receipt.amount}\n")
                    } else {
                        receiptItems.forEach { item ->
                            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(receipt.date))
                            // Price is written unquoted. Category comes from the item, not from
                            // the receipt.
                            csvBuilder.append("$dateStr,\"${csvEscape(receipt.storeName)}\",\"${csvEscape(item.category)}\",\"${csvEscape(item.name)}\",${item.price}\n")
                        }
                    }
                }
                
                val outputStream = context.contentResolver.openOutputStream(uri) ?: throw Exception("Failed to open output stream")
                outputStream.use { it.write(csvBuilder.toString().toByteArray()) }
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    // Doubles embedded quotes so a value stays inside its quoted CSV field
    private fun csvEscape(value: Any?): String = value.toString().replace("\"", "\"\"")
}
