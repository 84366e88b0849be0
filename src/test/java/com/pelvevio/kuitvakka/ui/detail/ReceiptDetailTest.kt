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

    private var id = 0L
    private val backStack get() = ViewModelProvider(rule.activity)[MainViewModel::class.java].backStack

    private fun openReceipt() {
        id = runBlocking {
            app.dao.insertReceipt(Receipt(storeName = "Lidl", amount = 4.5, date = 0, category = "Food", imagePaths = "", currency = "$"))
                .also { app.dao.insertReceiptItem(ReceiptItem(receiptId = it, name = "Milk", price = 1.5, category = "Food", quantity = 3.0)) }
        }
        rule.onNode(hasText("Receipts") and hasClickAction()).performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Lidl").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Lidl").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("3 × Milk").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Clicks an export button and answers the document picker with a file; returns the file's first bytes. */
    private fun export(button: String, done: String): ByteArray {
        val file = File.createTempFile("export", null)
        rule.onNodeWithText(button).performScrollTo().performClick()
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.action)
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText(done).fetchSemanticsNodes().isNotEmpty() }
        return file.readBytes().copyOf(4)
    }

    @Test fun exportsThePdfThenDeletesAndGoesBack() {
        openReceipt()
        assertEquals("%PDF", String(export("Export PDF", "PDF exported")))
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("No receipts found").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(backStack.last() is Destination.ReceiptList)
        assertNull(runBlocking { app.dao.getReceiptById(id) })
    }

    @Test fun exportsTheJpegToTheChosenFile() {
        openReceipt()
        assertEquals(listOf(0xFF, 0xD8), export("Export image", "Image exported").take(2).map { it.toInt() and 0xFF })
    }
}
