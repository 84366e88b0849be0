/*
 * Tests the receipt detail screen: PDF and JPEG export through the system document picker,
 * deleting the receipt and returning to the list, and opening a second receipt after going back.
 * openReceipt seeds a receipt and taps through to its detail. export answers the picker with a
 * temp file and returns what the app wrote to it.
 */
package com.pelvevio.kuitvakka.ui.detail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.pelvevio.kuitvakka.FreshApp
import com.pelvevio.kuitvakka.MainActivity
import com.pelvevio.kuitvakka.MainViewModel
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.ReceiptItem
import com.pelvevio.kuitvakka.ui.navigation.Destination
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiptDetailTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Set by openReceipt to the seeded receipt's id, so a test can look the row up after deleting
     * it.
     */
    private var id = 0L
    /**
     * As a getter, every read asks the activity's ViewModelProvider for MainViewModel and sees the
     * back stack as it is now.
     */
    private val backStack get() = ViewModelProvider(rule.activity)[MainViewModel::class.java].backStack

    private fun openReceipt(moreItems: Int = 0) {
        // Each also returns the receipt id unchanged: the first adds Milk at quantity 3, the
        // second the extra items.
        id = runBlocking {
            app.dao.insertReceipt(Receipt(storeName = "Lidl", amount = 4.5, date = 0, category = "Food", imagePaths = "", currency = "$"))
                .also { app.dao.insertReceiptItem(ReceiptItem(receiptId = it, name = "Milk", price = 1.5, category = "Food", quantity = 3.0)) }
                .also { id -> repeat(moreItems) { app.dao.insertReceiptItem(ReceiptItem(receiptId = id, name = "Item $it", price = 0.1, category = "Food")) } }
        }
        rule.onNode(hasText("Receipts") and hasClickAction()).performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Lidl").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Lidl").performClick()
        // Quantity 3.0 shows as "3 × Milk", so this text marks that the detail screen has loaded.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("3 × Milk").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Clicks an export button and answers the document picker with a file; returns the file's bytes. */
    private fun export(button: String, done: String): ByteArray {
        val file = File.createTempFile("export", null)
        rule.onNodeWithText(button).performScrollTo().performClick()
        // The button must have started an activity for a result; its intent is kept so its action
        // can be checked and the result sent back to it.
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.action)
        // receiveResult hands back the temp file's Uri as if the picker had returned it, on the UI
        // thread, where activity results arrive.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // The app writes the file only after the result arrives, so the file is read once the done
        // message shows.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(done).fetchSemanticsNodes().isNotEmpty() }
        return file.readBytes()
    }

    @Test fun exportsThePdfThenDeletesAndGoesBack() {
        // 41 items run on to a second page.
        openReceipt(moreItems = 40)
        val pdf = String(export("Export PDF", "PDF exported"), Charsets.ISO_8859_1)
        assertEquals("%PDF", pdf.take(4))
        // The PDF holds one /MediaBox per page, so this counts its pages.
        assertEquals(2, Regex("/MediaBox").findAll(pdf).count())
        rule.onNodeWithContentDescription("Delete").performClick()
        // The first tap hits the icon described as Delete; the second hits a node with the text
        // Delete that the first tap brought up.
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("No receipts found").fetchSemanticsNodes().isNotEmpty() }
        // The detail must have been popped, leaving the receipt list as the last back stack entry.
        assertTrue(backStack.last() is Destination.ReceiptList)
        assertNull(runBlocking { app.dao.getReceiptById(id) })
    }

    @Test fun exportsTheJpegToTheChosenFile() {
        openReceipt()
        // 0xFF 0xD8 opens every JPEG. Masking with 0xFF turns each signed byte into 0 to 255, so
        // -1 becomes 255.
        assertEquals(listOf(0xFF, 0xD8), export("Export image", "Image exported").take(2).map { it.toInt() and 0xFF })
        // Back in the list, a second receipt's detail shows that receipt and not the first.
        runBlocking { app.dao.insertReceipt(Receipt(storeName = "Alko", amount = 12.0, date = 0, category = "Drinks", imagePaths = "")) }
        // Going back from the detail returns to the list, where the receipt inserted meanwhile now
        // appears.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Alko").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Alko").performClick()
        // Once Lidl is gone, the detail no longer shows the first receipt. Drinks, checked next,
        // is Alko's category.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Lidl").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Drinks").assertExists()
    }
}
