/*
 * Drives the Settings screen of MainActivity under Robolectric and checks both what it shows and
 * what it stores. Each test clicks through the UI and answers any document picker with a file Uri.
 * It then reads the database through app.dao, or the preferences through
 * UserPreferencesRepository, to confirm the effect.
 */
package com.pelvevio.kuitvakka

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.ReceiptItem
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls first, because a button below the fold cannot be clicked until it is on screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    // Waits for the snackbar to show the text and then to go, so that it covers no button.
    private fun snackbar(text: String) = listOf(true, false).forEach { shown ->
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }
    }
    /**
     * Must follow a click that started an activity for result. It answers that pending request
     * with RESULT_OK and the file's Uri, as if the user had picked the file.
     */
    private fun pick(file: File) = shadowOf(rule.activity).run {
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
    /**
     * Returns receipts and items as one Pair, so a single assertEquals compares both tables.
     */
    private fun stored() = runBlocking { app.dao.getAllReceiptsStatic() to app.dao.getAllReceiptItems() }

    @Test fun darkThemeIsStoredAndApplied() {
        rule.onNodeWithText("Settings").performClick()
        click("Dark")
        rule.waitUntil(5_000) {
            // Passes once the pixel two in from the right edge at mid-height has a luminance below
            // 0.2 on the 0 to 1 scale, meaning the dark background is drawn.
            rule.onRoot().captureToImage().asAndroidBitmap().run { Color.luminance(getPixel(width - 2, height / 2)) < 0.2f }
        }
        assertEquals("dark", runBlocking { UserPreferencesRepository(app.context).themeMode.first() })
    }

    @Test fun backupRestoresReceiptsAndRejectsOtherFiles() {
        runBlocking {
            val id = app.dao.insertReceipt(Receipt(storeName = "Lidl", amount = 12.5, date = 1_700_000_000_000, category = "Food", imagePaths = ""))
            app.dao.insertReceiptItem(ReceiptItem(receiptId = id, name = "Milk", price = 1.5, category = "Dairy"))
        }
        val before = stored()
        val file = File(app.context.cacheDir, "backup.json")
        rule.onNodeWithText("Settings").performClick()
        click("Backup")
        pick(file)
        snackbar("Backup saved")
        click("Clear all receipts")
        rule.onNodeWithText("Delete").performClick()
        // Restore starts only once the receipts table reads empty, so the later comparison shows
        // what the backup brought back.
        rule.waitUntil(5_000) { stored().first.isEmpty() }
        click("Restore")
        pick(file)
        snackbar("Restore complete")
        assertEquals(before, stored())

        // A file that is not a backup must leave the restored rows untouched, checked against the
        // same snapshot.
        file.writeText("not a backup")
        click("Restore")
        pick(file)
        snackbar("Restore failed")
        assertEquals(before, stored())
    }
}
