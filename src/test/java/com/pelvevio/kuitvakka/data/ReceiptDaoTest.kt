/*
 * Exercises the receipt DAO under Robolectric: inserting a receipt and its items, reading them
 * back joined, updating, deleting, and comparing the plain search with the deep search. Suspend
 * calls run inside runBlocking, and Flow queries are read by taking their first emission.
 */
package com.pelvevio.kuitvakka.data

import com.pelvevio.kuitvakka.FreshApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptDaoTest {
    @get:Rule val app = FreshApp()

    @Test fun storesReceiptsWithItemsAndCascadesDeletes() = runBlocking {
        val dao = app.dao
        // insertReceipt returns the new row's id, which the item then uses as its receiptId.
        val id = dao.insertReceipt(Receipt(storeName = "Lidl", amount = 3.5, date = 1000, category = "Food", imagePaths = ""))
        dao.insertReceiptItem(ReceiptItem(receiptId = id, name = "Milk", price = 1.5, category = "Dairy", quantity = 2.0))
        // single() fails unless exactly one receipt is stored, so the test relies on starting with
        // none.
        val stored = dao.getAllReceiptsWithItems().first().single()
        assertEquals("Lidl", stored.receipt.storeName)
        assertEquals(listOf("Milk" to 2.0), stored.items.map { it.name to it.quantity })

        // copy keeps the receipt's id, so updateReceipt changes the same row that getReceiptById
        // reads next.
        dao.updateReceipt(stored.receipt.copy(storeName = "Prisma", warrantyMonths = 12))
        assertEquals("Prisma", dao.getReceiptById(id)?.storeName)
        assertEquals(12, dao.getReceiptById(id)?.warrantyMonths)

        dao.deleteReceiptById(id)
        // Only the receipt was deleted, so an empty item list shows that its items went with it.
        assertEquals(emptyList<ReceiptItem>(), dao.getAllReceiptItems())
    }

    @Test fun onlyTheDeepSearchMatchesItemNames() = runBlocking {
        val dao = app.dao
        val id = dao.insertReceipt(Receipt(storeName = "Lidl", amount = 3.5, date = 1000, category = "Food", tags = "weekly", imagePaths = ""))
        dao.insertReceipt(Receipt(storeName = "Tokmanni", amount = 9.0, date = 2000, category = "Home", imagePaths = ""))
        dao.insertReceiptItem(ReceiptItem(receiptId = id, name = "Oat milk", price = 1.5, category = "Dairy"))

        // "week" matches only Lidl's tag "weekly", so the plain search reads tags. "milk" appears
        // only in the item "Oat milk", which the plain search misses and the deep search finds.
        assertEquals(listOf("Lidl"), dao.searchReceipts("week").first().map { it.storeName })
        assertEquals(emptyList<Receipt>(), dao.searchReceipts("milk").first())
        assertEquals(listOf("Lidl"), dao.deepSearchReceipts("milk").first().map { it.storeName })
    }
}
