package com.pelvevio.kuitvakka

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.centerLeft
import androidx.compose.ui.test.centerRight
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.pelvevio.kuitvakka.util.OcrUtils
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptImagesTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /** A white PNG with the lines drawn large enough for tesseract. */
    private fun png(width: Int, height: Int, vararg lines: String): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 48f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> Canvas(bitmap).drawText(line, 40f, 80f + i * 80f, paint) }
        val file = File(app.context.cacheDir, "shared.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun shareIntent(uri: Uri) =
        Intent(app.context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)

    private fun waitFor(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aSharedReceiptOpensTheEntryScreenFilledByOcrAndSavesItsImage() {
        ActivityScenario.launch<MainActivity>(shareIntent(png(600, 400, "CORNER SHOP", "Milk 1.29", "Bread 2.50", "TOTAL 3.79"))).use {
            waitFor("3.79")
            listOf("Corner Shop", "Milk", "1.29", "Bread", "2.5").forEach { rule.onNodeWithText(it).assertExists() }
            // A rotation recreates the activity; the share is not taken in a second time.
            it.recreate()
            rule.waitForIdle()
            rule.onNodeWithContentDescription("Captured Receipt").assertExists()
            rule.onNodeWithText("Save receipt").performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Save receipt").fetchSemanticsNodes().isEmpty() }
            val receipt = runBlocking { app.dao.getAllReceiptsStatic() }.single()
            assertEquals(File(receipt.imagePaths.removePrefix("file://")).parentFile, app.context.filesDir)
            assertEquals(listOf("Milk", "Bread"), runBlocking { app.dao.getItemsForReceipt(receipt.id).first() }.map { it.name })
        }
    }

    @Test fun anImageSharedOnTheScanShortcutsScreenIsCroppedAndRotatedInTheEditorAndIsRemoved() {
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app.context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).putExtra("shortcut", "scan"))
        waitFor("Add receipt")
        // Left open: after setIntent the scenario no longer finds its activity to close it.
        scenario.onActivity { getInstrumentation().callActivityOnNewIntent(it, shareIntent(png(200, 100))) }
        rule.onNodeWithContentDescription("Edit").performClick()
        rule.onNodeWithContentDescription("Crop").performClick()
        // One drag across the editor pushes the frame to the left edge, where it shrinks to a tenth
        // of the width; the frame's top and bottom lie on the empty bands above and below the image.
        rule.onAllNodes(isRoot()).onLast().performTouchInput { swipe(centerRight - Offset(1f, 0f), centerLeft) }
        rule.onNodeWithText("Apply Crop").performClick()
        rule.onNodeWithContentDescription("Rotate 90").performClick()
        rule.onNodeWithText("Done").performClick()
        val copy = app.context.filesDir.listFiles { f -> f.name.startsWith("receipt_") }!!.single()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(copy.path, bounds)
        assertEquals(100 to 20, bounds.outWidth to bounds.outHeight)
        rule.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Captured Receipt").assertDoesNotExist()
    }

    @Test fun ocrTakesTheTotalRowAndMergesADiscountIntoTheItemAbove() {
        val data = runBlocking {
            OcrUtils.extractReceiptData(app.context, png(600, 480, "CORNER SHOP", "Coffee 3.99", "ALE -1.00", "Coca-Cola 1.29", "TOTAL 4.28"))
        }
        assertEquals(4.28, data.amount, 0.001)
        assertEquals(listOf("Coffee 2.99", "Coca-Cola 1.29"), data.items.map { String.format(Locale.US, "%s %.2f", it.name, it.price) })
    }
}
