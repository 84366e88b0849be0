/*
 * Drives the receipt list of MainActivity with three receipts, one of which holds a Milk item.
 * Typing "milk" must narrow the list to that receipt, and clearing the field must bring the others
 * back. Long-pressing two receipts and tapping Delete must then remove both from the screen and
 * from the database.
 */
package com.pelvevio.kuitvakka.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.pelvevio.kuitvakka.FreshApp
import com.pelvevio.kuitvakka.MainActivity
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.ReceiptItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptListTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Counts matching nodes instead of asserting on a single one, so it can be polled in waitUntil
     * while a text appears or goes away.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun receipt(store: String) = Receipt(storeName = store, amount = 5.0, date = System.currentTimeMillis(), category = "Shop", imagePaths = "")

    @Test fun searchesItemsAndDeletesALongPressedSelection() {
        runBlocking {
            val id = app.dao.insertReceipt(receipt("Alepa"))
            app.dao.insertReceiptItem(ReceiptItem(receiptId = id, name = "Milk", price = 1.2, category = "Food"))
            app.dao.insertReceipt(receipt("Tokmanni"))
            app.dao.insertReceipt(receipt("Motonet"))
        }
        // Requiring a click action picks a clickable node labelled Receipts rather than any plain
        // text with that word.
        rule.onNode(hasText("Receipts") and hasClickAction()).performClick()
        rule.waitUntil(5_000) { shown("Motonet") }
        // onNode fails unless exactly one node on screen takes text input, so this relies on the
        // search field being the only one.
        rule.onNode(hasSetTextAction()).performTextInput("milk")
        // Only Alepa holds an item named Milk, so the list narrows to it through its item, not its
        // store name.
        rule.waitUntil(5_000) { !shown("Motonet") && !shown("Tokmanni") && shown("Alepa") }

        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.waitUntil(5_000) { shown("Motonet") && shown("Tokmanni") }
        // The long presses put Tokmanni and Motonet into one selection, which the Delete action
        // then removes together.
        rule.onNodeWithText("Tokmanni").performTouchInput { longClick() }
        rule.onNodeWithText("Motonet").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Delete").performClick()
        // Each delete resumes on the main thread, which only a wait on the screen lets run here.
        rule.waitUntil(5_000) { !shown("Motonet") && !shown("Tokmanni") }
        // Reading the DAO confirms that the rows were deleted and not only hidden from the list.
        assertEquals(listOf("Alepa"), runBlocking { app.dao.getAllReceiptsStatic() }.map { it.storeName })
    }
}
