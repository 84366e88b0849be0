/*
 * Round-trips stored receipts through BackupUtils, using files in the cache directory addressed by
 * file Uris. A JSON export followed by clearing and importing must restore the same data. An
 * import whose items point at a missing receipt must fail and leave the stored data unchanged. The
 * CSV export must give one row per item, plus one per receipt without items.
 */
package com.pelvevio.kuitvakka.util

import android.net.Uri
import com.pelvevio.kuitvakka.FreshApp
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.ReceiptItem
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupUtilsTest {
    @get:Rule val app = FreshApp()

    private suspend fun seed() {
        // Sets tags, warranty and folder fields, so the round trip covers them as well.
        val id = app.dao.insertReceipt(Receipt(storeName = "Lidl", amount = 3.5, date = 1000, category = "Food", tags = "a, b", imagePaths = "", warrantyMonths = 6, warrantyExpiryDate = 5000, folderId = 3))
        app.dao.insertReceiptItem(ReceiptItem(receiptId = id, name = "Milk", price = 1.5, category = "Dairy", quantity = 2.0))
        app.dao.insertReceiptItem(ReceiptItem(receiptId = id, name = "Bread", price = 2.0, category = "Bakery"))
        // Has no items and a different currency, so it covers a receipt without items.
        app.dao.insertReceipt(Receipt(storeName = "Alko", amount = 12.0, date = 2000, category = "Drinks", imagePaths = "", currency = "$"))
    }

    @Test fun backupRestoresTheSameReceiptsAndItems() = runBlocking {
        seed()
        val before = app.dao.getAllReceiptsWithItems().first()
        val file = Uri.fromFile(File(app.context.cacheDir, "backup.json"))
        assertTrue(BackupUtils.exportData(app.context, app.dao, file).isSuccess)
        // Everything is cleared, so only the import can bring back what is compared next.
        app.dao.deleteAllReceipts()
        assertTrue(BackupUtils.importData(app.context, app.dao, file).isSuccess)
        assertEquals(before, app.dao.getAllReceiptsWithItems().first())
    }

    @Test fun aBackupWhoseInsertFailsPartwayLeavesTheStoredReceipts() = runBlocking {
        seed()
        val before = app.dao.getAllReceiptsWithItems().first()
        val file = File(app.context.cacheDir, "backup.json")
        assertTrue(BackupUtils.exportData(app.context, app.dao, Uri.fromFile(file)).isSuccess)
        // The items now point at a receipt that the backup does not hold.
        file.writeText(file.readText().replace("\"receiptId\":1", "\"receiptId\":99"))
        assertTrue(BackupUtils.importData(app.context, app.dao, Uri.fromFile(file)).isFailure)
        // The stored receipts must equal those from before, so a failed import may neither remove
        // them nor leave them half replaced.
        assertEquals(before, app.dao.getAllReceiptsWithItems().first())
    }

    @Test fun csvHasARowPerItemAndOneForAReceiptWithoutItems() = runBlocking {
        seed()
        val file = File(app.context.cacheDir, "receipts.csv")
        assertTrue(BackupUtils.exportCsv(app.context, app.dao, Uri.fromFile(file)).isSuccess)
        val rows = file.readLines()
        assertEquals("Date,Store,Category,Item,Price", rows[0])
        // Three data rows: Milk and Bread for Lidl, and one for Alko.
        assertEquals(3, rows.size - 1)
        // Alko has no items, so its row leaves Item empty and carries the receipt's own amount as
        // Price.
        assertTrue(rows.any { it.endsWith("\"Alko\",\"Drinks\",,12.0") })
        // An item row takes the item's category Dairy, not the receipt's Food. endsWith skips the
        // Date column.
        assertTrue(rows.any { it.endsWith("\"Lidl\",\"Dairy\",\"Milk\",1.5") })
    }
}
