package com.pelvevio.kuitvakka

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.UserPreferencesRepository
import com.pelvevio.kuitvakka.ui.entry.ReceiptEntryViewModel
import com.pelvevio.kuitvakka.ui.settings.SettingsViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    @get:Rule val app = FreshApp()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(done())
    }

    @Test fun settingsReportOfTwoReceiptsIsAPdfThatRendersWithText() {
        runBlocking {
            app.dao.insertReceipt(Receipt(storeName = "Alpha Market", amount = 12.5, date = 1_700_000_000_000, category = "Food", imagePaths = ""))
            app.dao.insertReceipt(Receipt(storeName = "Beta Hardware", amount = 40.0, date = 1_700_100_000_000, category = "Home", imagePaths = ""))
        }
        val file = File(app.context.cacheDir, "report.pdf")
        val model = SettingsViewModel(UserPreferencesRepository(app.context), app.dao)
        model.exportPdf(app.context, Uri.fromFile(file))
        waitFor { model.backupMessage.value != null }
        assertEquals(app.context.getString(R.string.pdf_success), model.backupMessage.value)
        assertTrue(file.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        val png = ProcessBuilder("pdftoppm", "-png", "-f", "1", "-l", "1", file.path).start().inputStream.readBytes()
        val page = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(page.width * page.height).also { page.getPixels(it, 0, page.width, 0, 0, page.width, page.height) }
        assertTrue(pixels.any { it != Color.WHITE })
    }

    @Test fun sharedPdfReceiptIsReadByOcr() {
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
        val model = ReceiptEntryViewModel(app.dao, UserPreferencesRepository(app.context))
        model.onImageCaptured(app.context, Uri.fromFile(pdf))
        waitFor { model.amount.value.isNotEmpty() }
        assertEquals("Alpha Market", model.storeName.value)
        assertEquals("23.45", model.amount.value)
    }
}
