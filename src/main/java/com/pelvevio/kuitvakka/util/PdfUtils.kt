/*
 * Renders receipts into output files: a multi-receipt PDF report with optional filters, a PDF for
 * a single receipt, and a JPEG image of a single receipt. Each export runs on Dispatchers.IO and
 * draws onto an Android canvas, either PdfDocument pages of 595x842 points or an 800-pixel-wide
 * ARGB bitmap. A running y value holds the text baseline and decides where each line is placed and
 * when a new page starts. Attached images come from the comma-separated URI strings in imagePaths
 * and are decoded through the content resolver. The result is written to the given Uri, and any
 * exception becomes a Result.failure instead of being thrown.
 */
package com.pelvevio.kuitvakka.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.pelvevio.kuitvakka.R
import com.pelvevio.kuitvakka.data.Receipt
import com.pelvevio.kuitvakka.data.ReceiptDao
import com.pelvevio.kuitvakka.data.ReceiptItem
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfUtils {
    /**
     * Passes null for the category and both dates and leaves the folder filter at its default, so
     * every receipt is exported with the generic report title.
     */
    suspend fun exportPdf(
        context: Context,
        receiptDao: ReceiptDao,
        uri: Uri
    ): Result<Unit> {
        return exportFilteredPdf(context, receiptDao, uri, null, null, null)
    }

    /**
     * Each non-null filter narrows the list, and the filters combine so a receipt must match all
     * of them. startDate and endDate are inclusive bounds on receipt.date, the same value later
     * passed to Date(...) as epoch milliseconds.
     */
    suspend fun exportFilteredPdf(
        context: Context,
        receiptDao: ReceiptDao,
        uri: Uri,
        filterCategory: String?,
        startDate: Long?,
        endDate: Long?,
        filterFolderId: Long? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Receipts and items are both loaded in full once; items are matched to their receipt
            // in memory further down.
            var receipts = receiptDao.getAllReceiptsStatic()
            val allItems = receiptDao.getAllReceiptItems()

            // Apply filters
            if (filterCategory != null) {
                receipts = receipts.filter { it.category == filterCategory }
            }
            if (filterFolderId != null) {
                receipts = receipts.filter { it.folderId == filterFolderId }
            }
            if (startDate != null) {
                receipts = receipts.filter { it.date >= startDate }
            }
            if (endDate != null) {
                receipts = receipts.filter { it.date <= endDate }
            }

            val pdfDocument = PdfDocument()
            
            val titlePaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = 18f
            }
            val headerPaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = 14f
            }
            val bodyPaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                textSize = 12f
            }
            
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

            var pageNumber = 1
            // 595x842 points is A4 at 72 points per inch; every page in this method uses the same
            // size.
            var pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
            var page = pdfDocument.startPage(pageInfo)
            var canvas = page.canvas
            // Baseline of the next text line in page points, starting 40 below the top edge.
            var y = 40f

            // Filter-specific header
            val reportTitle = when {
                filterCategory != null -> "${context.getString(R.string.app_name)} - $filterCategory"
                else -> "${context.getString(R.string.app_name)} ${context.getString(R.string.export_pdf)}"
            }
            canvas.drawText(reportTitle, 40f, y, titlePaint)
            y += 30f
            // Prints the export date (now), not the filtered date range.
            canvas.drawText("${context.getString(R.string.date)}: ${dateFormat.format(Date())}", 40f, y, bodyPaint)
            y += 40f

            // Draw receipt details
            receipts.forEach { receipt ->
                if (y > 750f) {
                    pdfDocument.finishPage(page)
                    pageNumber++
                    pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
                    page = pdfDocument.startPage(pageInfo)
                    canvas = page.canvas
                    y = 40f
                }
                canvas.drawText("${dateFormat.format(Date(receipt.date))} - ${receipt.storeName}", 40f, y, headerPaint)
                // The amount uses its default string form with no currency symbol, in a column at
                // x = 500.
                canvas.drawText("${receipt.amount}", 500f, y, headerPaint)
                y += 20f
                
                // Scans the whole item list for each receipt, so the work grows with receipts
                // times items.
                val items = allItems.filter { it.receiptId == receipt.id }
                items.forEach { item ->
                    if (y > 800f) {
                        pdfDocument.finishPage(page)
                        pageNumber++
                        pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
                        page = pdfDocument.startPage(pageInfo)
                        canvas = page.canvas
                        y = 40f
                    }
                    // The quantity prefix appears only when the quantity is not exactly 1.0; for
                    // example, 2.0 gives "(2.0x) ".
                    val qtyText = if (item.quantity != 1.0) "(${item.quantity}x) " else ""
                    canvas.drawText("  - $qtyText${item.name}", 50f, y, bodyPaint)
                    canvas.drawText("${item.price}", 500f, y, bodyPaint)
                    y += 15f
                }
                // Each receipt therefore takes 20 + 15 × items + 15 points of height.
                y += 15f // Space between receipts
            }

            // The last text page must be finished before any image page starts, because
            // PdfDocument allows only one open page at a time.
            pdfDocument.finishPage(page)

            // Receipt Images Processing
            val imagePaint = Paint()
            receipts.forEach { receipt ->
                val paths = receipt.imagePaths.split(",").filter { it.isNotBlank() }
                paths.forEach { pathStr ->
                    val bitmap: Bitmap? = try {
                        val imageUri = Uri.parse(pathStr)
                        context.contentResolver.openInputStream(imageUri)?.use { stream ->
                            BitmapFactory.decodeStream(stream)
                        }
                    } catch (e: Exception) {
                        null
                    }

                    if (bitmap != null) {
                        // Continues the numbering from the text pages, so each image page gets the
                        // next number.
                        pageNumber++
                        val imgPageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
                        val imgPage = pdfDocument.startPage(imgPageInfo)
                        val imgCanvas = imgPage.canvas

                        imgCanvas.drawText("${receipt.storeName} - ${dateFormat.format(Date(receipt.date))}", 40f, 40f, headerPaint)

                        // The image is fitted into 515 x 742 points, and the smaller ratio keeps
                        // its aspect. For example, a 1000x2000 bitmap gives min(0.515, 0.371) =
                        // 0.371 and is drawn at 371x742, with left = 112 and top = (842 − 742 +
                        // 40) / 2 = 70, below the caption at y = 40.
                        val maxWidth = 595f - 80f
                        val maxHeight = 842f - 100f
                        val ratio = Math.min(maxWidth / bitmap.width, maxHeight / bitmap.height)
                        val drawWidth = bitmap.width * ratio
                        val drawHeight = bitmap.height * ratio
                        val left = (595f - drawWidth) / 2f
                        val top = (842f - drawHeight + 40f) / 2f
                        
                        imgCanvas.drawBitmap(
                            bitmap, 
                            null, 
                            Rect(left.toInt(), top.toInt(), (left + drawWidth).toInt(), (top + drawHeight).toInt()),
                            imagePaint
                        )
                        
                        pdfDocument.finishPage(imgPage)
                    }
                }
            }

            // For file: URIs the path is opened directly; other schemes go through the content
            // resolver. A null stream ends the export with a failure, and a null path throws
            // inside the try, which also yields a failure.
            val outputStream = if (uri.scheme == "file") {
                val path = uri.path!!
                FileOutputStream(File(path))
            } else {
                context.contentResolver.openOutputStream(uri)
            } ?: return@withContext Result.failure(Exception("Failed to open output stream"))

            // use closes the stream once writeTo has finished; the document is closed after that.
            outputStream.use { stream ->
                pdfDocument.writeTo(stream)
            }
            pdfDocument.close()
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Export a single receipt to PDF:
     * - Title, store, date and category
     * - Item list with prices
     * - Total line
     * - One extra page per attached image
     */
    suspend fun exportSingleReceiptPdf(
        context: Context,
        receipt: Receipt,
        items: List<ReceiptItem>,
        symbol: String,
        uri: Uri
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val pdfDocument = PdfDocument()
            
            // Paints
            val titlePaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = 20f
            }
            val headerPaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = 16f
            }
            val bodyPaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                textSize = 14f
            }
            
            // This format includes the time, unlike the date-only format of the report.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

            // Details, items and total start on page 1 and run on to further pages when they pass
            // the bottom margin; attachment pages follow.
            var pageNumber = 1
            // Used only for the first page; later pages are built inside newPageBelow.
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
            var page = pdfDocument.startPage(pageInfo)
            var canvas = page.canvas
            
            // Pages in this export use a 60-point top margin for both the first and the
            // continuation pages.
            var y = 60f
            // Starts a new page only when y is already past limit. It updates the captured page,
            // canvas, y and pageNumber, so any drawing after the call lands on the new page. For
            // example, y = 805 with limit 800 finishes the page and starts page pageNumber + 1
            // with y = 60.
            fun newPageBelow(limit: Float) {
                if (y > limit) {
                    pdfDocument.finishPage(page)
                    pageNumber++
                    page = pdfDocument.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
                    canvas = page.canvas
                    y = 60f
                }
            }
            
            // Header
            canvas.drawText(context.getString(R.string.receipt_details), 40f, y, titlePaint)
            y += 40f
            
            canvas.drawText("${context.getString(R.string.store)}:", 40f, y, headerPaint)
            canvas.drawText(receipt.storeName, 150f, y, bodyPaint)
            y += 25f
            
            canvas.drawText("${context.getString(R.string.date)}:", 40f, y, headerPaint)
            canvas.drawText(dateFormat.format(Date(receipt.date)), 150f, y, bodyPaint)
            y += 25f
            
            canvas.drawText("${context.getString(R.string.category)}:", 40f, y, headerPaint)
            canvas.drawText(receipt.category, 150f, y, bodyPaint)
            y += 40f
            
            // Items section
            canvas.drawText(context.getString(R.string.items), 40f, y, titlePaint)
            y += 30f
            
            items.forEach { item ->
                newPageBelow(800f)
                val qtyText = if (item.quantity != 1.0) "(${item.quantity}x) " else ""
                canvas.drawText("$qtyText${item.name}", 40f, y, bodyPaint)
                // Prices are formatted with the caller's currency symbol and placed at x = 500.
                canvas.drawText(CurrencyUtils.formatAmount(item.price, symbol), 500f, y, bodyPaint)
                y += 20f
            }
            
            // Total line
            y += 20f
            // The lower limit of 770 keeps the rule and the total (drawn 30 lower) on the same
            // page. For example, items ending at y = 780 become 800 after the gap, which forces a
            // new page where the rule sits at 60 and the total at 90.
            newPageBelow(770f)
            // Spans x = 40 to 555, which leaves a 40-point margin on each side of the 595-point
            // page.
            canvas.drawLine(40f, y, 555f, y, Paint())
            y += 30f
            canvas.drawText(context.getString(R.string.total).uppercase(), 40f, y, headerPaint)
            canvas.drawText(CurrencyUtils.formatAmount(receipt.amount, symbol), 500f, y, headerPaint)
            
            // The final details page is finished so that attachment pages can be started.
            pdfDocument.finishPage(page)
            
            // Attachments
            val paths = receipt.imagePaths.split(",").filter { it.isNotBlank() }
            paths.forEachIndexed { index, pathStr ->
                val bitmap: Bitmap? = try {
                    val imageUri = Uri.parse(pathStr)
                    context.contentResolver.openInputStream(imageUri)?.use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                } catch (e: Exception) {
                    null
                }

                if (bitmap != null) {
                    // The details pages come first, so attachment pages are numbered after them by
                    // their index in imagePaths.
                    val pNum = index + pageNumber + 1
                    val p = PdfDocument.PageInfo.Builder(595, 842, pNum).create()
                    val pg = pdfDocument.startPage(p)
                    val c = pg.canvas
                    
                    // Fits the image into 515 x 762 points and centres it on both axes, since
                    // these pages have no caption. For example, a 2000x1000 bitmap gives
                    // min(0.2575, 0.762) = 0.2575 and is drawn at 515x257.5, giving the Rect(40,
                    // 292, 555, 549).
                    val maxWidth = 595f - 80f
                    val maxHeight = 842f - 80f
                    val ratio = Math.min(maxWidth / bitmap.width, maxHeight / bitmap.height)
                    val dWidth = bitmap.width * ratio
                    val dHeight = bitmap.height * ratio
                    val left = (595f - dWidth) / 2f
                    val top = (842f - dHeight) / 2f
                    
                    c.drawBitmap(bitmap, null, Rect(left.toInt(), top.toInt(), (left + dWidth).toInt(), (top + dHeight).toInt()), Paint())
                    pdfDocument.finishPage(pg)
                }
            }
            
            // Uses the same output handling as the report: a direct file for file: URIs, the
            // content resolver otherwise, and a failure when no stream opens.
            val outputStream = if (uri.scheme == "file") {
                val path = uri.path!!
                FileOutputStream(File(path))
            } else {
                context.contentResolver.openOutputStream(uri)
            } ?: return@withContext Result.failure(Exception("Failed to open output stream"))

            outputStream.use { stream ->
                pdfDocument.writeTo(stream)
            }
            pdfDocument.close()
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Export a single receipt as an image (JPG), 800 px wide, with the
     * first attached image embedded below the total.
     */
    suspend fun exportSingleReceiptImage(
        context: Context,
        receipt: Receipt,
        items: List<ReceiptItem>,
        symbol: String,
        uri: Uri
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The bitmap height is fixed before drawing: 400 plus 40 per item, plus 800 when
            // imagePaths is not blank. For example, 3 items with an attachment give 400 + 120 +
            // 800 = 1320 pixels. The text ends at y = 255 + 40 × items, and an embedded image ends
            // at most 700 below 315 + 40 × items, so both fit.
            val width = 800
            // Calculate height based on items + attachments
            val baseHeight = 400
            val itemHeight = 40
            // Tests only the raw string, so the extra 800 pixels are reserved even when the first
            // image later fails to decode.
            val attachmentHeight = if (receipt.imagePaths.isNotBlank()) 800 else 0
            val height = baseHeight + (items.size * itemHeight) + attachmentHeight
            
            // ARGB_8888 gives 4 bytes per pixel, so tall receipts with many items produce large
            // bitmaps.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            
            // Background
            canvas.drawColor(Color.WHITE)
            
            val titlePaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = 28f
                color = Color.BLACK
            }
            
            val headerPaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = 22f
                color = Color.BLACK
            }
            
            val bodyPaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                textSize = 20f
                color = Color.BLACK
            }
            
            val linePaint = Paint().apply {
                color = Color.LTGRAY
                strokeWidth = 2f
            }
            
            var y = 60f
            
            // App name header
            canvas.drawText(context.getString(R.string.app_name), 40f, y, titlePaint)
            y += 50f
            
            // Store name
            canvas.drawText(receipt.storeName, 40f, y, headerPaint)
            y += 35f
            
            // Date
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            canvas.drawText(dateFormat.format(Date(receipt.date)), 40f, y, bodyPaint)
            y += 50f
            
            // Items
            items.forEach { item ->
                val qtyText = if (item.quantity != 1.0) "(${item.quantity}x) " else ""
                canvas.drawText("$qtyText${item.name}", 40f, y, bodyPaint)
                
                val priceStr = CurrencyUtils.formatAmount(item.price, symbol)
                // The price is right-aligned by measuring its width. For example, a price 90
                // pixels wide starts at x = 800 − 40 − 90 = 670.
                val priceWidth = bodyPaint.measureText(priceStr)
                canvas.drawText(priceStr, width - 40f - priceWidth, y, bodyPaint)
                // Advances by the same 40-pixel step that was reserved per item in the height
                // calculation.
                y += itemHeight
            }
            
            // Total Line
            y += 20f
            canvas.drawLine(40f, y, width - 40f, y, linePaint)
            y += 40f
            
            canvas.drawText(context.getString(R.string.total).uppercase(), 40f, y, headerPaint)
            val totalStr = CurrencyUtils.formatAmount(receipt.amount, symbol)
            val totalWidth = headerPaint.measureText(totalStr)
            // The total is right-aligned with the header paint's own width measurement.
            canvas.drawText(totalStr, width - 40f - totalWidth, y, headerPaint)
            
            // Embed first image if exists
            y += 60f
            val imagePaths = receipt.imagePaths.split(",").filter { it.isNotBlank() }
            if (imagePaths.isNotEmpty()) {
                // Only the first attachment is embedded; any other paths are ignored.
                val firstPath = imagePaths[0]
                val imageBitmap: Bitmap? = try {
                    val imageUri = Uri.parse(firstPath)
                    context.contentResolver.openInputStream(imageUri)?.use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                } catch (e: Exception) { null }
                
                if (imageBitmap != null) {
                    // Fits the image into 720 x 700 pixels, centred horizontally and top-aligned
                    // at y.
                    val maxWidth = width - 80f
                    val maxHeightImg = 700f
                    val ratio = Math.min(maxWidth / imageBitmap.width, maxHeightImg / imageBitmap.height)
                    val dWidth = imageBitmap.width * ratio
                    val dHeight = imageBitmap.height * ratio
                    val left = (width - dWidth) / 2f
                    canvas.drawBitmap(imageBitmap, null, Rect(left.toInt(), y.toInt(), (left + dWidth).toInt(), (y + dHeight).toInt()), Paint())
                }
            }
            
            // Save to URI
            val outputStream = if (uri.scheme == "file") {
                val path = uri.path!!
                FileOutputStream(File(path))
            } else {
                context.contentResolver.openOutputStream(uri)
            } ?: return@withContext Result.failure(Exception("Failed to open output stream"))

            // Writes a JPEG at quality 90; use closes the stream afterwards.
            outputStream.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            }
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
