package com.pelvevio.kuitvakka

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.ReceiptItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptEditTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun editingChangesTheStoreAndAnItemPriceAndSavesTheItemsSum() {
        val id = runBlocking {
            app.dao.insertReceipt(Receipt(storeName = "Corner Shop", amount = 5.0, date = System.currentTimeMillis(), category = "Food", imagePaths = "")).also {
                app.dao.insertReceiptItem(ReceiptItem(receiptId = it, name = "Milk", price = 1.25, category = "Food", quantity = 2.0))
                app.dao.insertReceiptItem(ReceiptItem(receiptId = it, name = "Bread", price = 2.5, category = "Food"))
            }
        }
        rule.onNode(hasText("Receipts") and hasClickAction()).performClick()
        waitFor("Corner Shop")
        rule.onNodeWithText("Corner Shop").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Edit").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Edit").performClick()
        waitFor("2.5")
        rule.onNodeWithText("Corner Shop").performTextReplacement("Corner Store")
        rule.onNodeWithText("2.5").performScrollTo().performTextReplacement("3.5")
        rule.onNodeWithText("Use sum of items").performScrollTo().performClick()
        rule.onNodeWithText("Save changes").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Save changes").fetchSemanticsNodes().isEmpty() }
        val receipt = runBlocking { app.dao.getReceiptById(id) }!!
        assertEquals("Corner Store" to 6.0, receipt.storeName to receipt.amount)
        assertEquals(listOf(1.25, 3.5), runBlocking { app.dao.getItemsForReceipt(id).first() }.map { it.price })
    }
}
