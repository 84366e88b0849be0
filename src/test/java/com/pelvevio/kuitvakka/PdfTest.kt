package com.pelvevio.kuitvakka

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.pelvevio.kuitvakka.data.Receipt
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private fun waitFor(text: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun settingsReportOfTwoReceiptsIsAPdfThatRendersWithText() {
        runBlocking {
            app.dao.insertReceipt(Receipt(storeName = "Alpha Market", amount = 12.5, date = 1_700_000_000_000, category = "Food", imagePaths = ""))
            app.dao.insertReceipt(Receipt(storeName = "Beta Hardware", amount = 40.0, date = 1_700_100_000_000, category = "Home", imagePaths = ""))
        }
        val file = File(app.context.cacheDir, "report.pdf")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNode(hasText("Settings") and hasClickAction()).performClick()
            rule.onNodeWithText("PDF report").performScrollTo().performClick()
            scenario.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            waitFor("PDF exported")
        }
        assertTrue(file.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        val png = ProcessBuilder("pdftoppm", "-png", "-f", "1", "-l", "1", file.path).start().inputStream.readBytes()
        val page = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(page.width * page.height).also { page.getPixels(it, 0, page.width, 0, 0, page.width, page.height) }
        assertTrue(pixels.any { it != Color.WHITE })
    }

    @Test fun aSharedPdfReceiptIsReadByOcr() {
        val pdf = File(app.context.cacheDir, "shared.pdf")
        PdfDocument().apply {
            val page = startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
            val paint = Paint().apply { textSize = 36f }
            page.canvas.drawText("Alpha Market", 60f, 120f, paint)
            page.canvas.drawText("TOTAL 23.45", 60f, 220f, paint)
            finishPage(page)
            pdf.outputStream().use { writeTo(it) }
            close()
        }
        val share = Intent(app.context, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))
        ActivityScenario.launch<MainActivity>(share).use {
            waitFor("23.45")
            rule.onNodeWithText("Alpha Market").assertExists()
        }
    }
}
