package com.pelvevio.kuitvakka.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object OcrUtils {
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /**
     * Never throws for a failed scan: a PDF that will not render, an image with no text, or any
     * exception each returns a suggestion with a zero total and no items.
     */
    suspend fun extractReceiptData(context: Context, uri: Uri): ReceiptDataSuggestions {
        return try {
            // Check if URI is PDF
            val mimeType = context.contentResolver.getType(uri)
            val isPdf = mimeType == "application/pdf" || uri.path?.endsWith(".pdf", ignoreCase = true) == true
            
            // PDFs are OCR'd by rendering their first page to a bitmap
            val inputImage = if (isPdf) {
                val bitmap = renderPdfToBitmap(context, uri)
                if (bitmap != null) {
                    InputImage.fromBitmap(bitmap, 0)
                } else {
                    // This returns from the whole function, not just the if-expression, and the
                    // message fills the field that normally carries the store name.
                    return ReceiptDataSuggestions("Could not render PDF", 0.0, emptyList())
                }
            } else {
                InputImage.fromFilePath(context, uri)
            }

            val visionText = recognizer.process(inputImage).await()
            
            val allLines = visionText.textBlocks.flatMap { it.lines }
            // The check guarantees at least one line, so the grouping below can read index 0.
            if (allLines.isEmpty()) return ReceiptDataSuggestions("No text found", 0.0, emptyList())

            // Group lines by horizontal level to reconstruct rows
            val sortedLines = allLines.sortedBy { it.boundingBox?.top ?: 0 }
            val horizontalGroups = mutableListOf<MutableList<Text.Line>>()
            
            var currentGroup = mutableListOf(sortedLines[0])
            horizontalGroups.add(currentGroup)
            
            for (i in 1 until sortedLines.size) {
                val line = sortedLines[i]
                // Each line is compared with the last member of the row, so a slightly sloping row
                // can still chain into one group.
                val lastLine = currentGroup.last()
                
                // Calculate vertical overlap
                val top1 = lastLine.boundingBox?.top ?: 0
                val bottom1 = lastLine.boundingBox?.bottom ?: 0
                val top2 = line.boundingBox?.top ?: 0
                val bottom2 = line.boundingBox?.bottom ?: 0
                
                // Rows with tops 100..120 and 110..128 overlap by 10; the smaller height is 18,
                // and 10 > 7.2, so both join one row.
                val overlap = max(0, min(bottom1, bottom2) - max(top1, top2))
                // A missing box counts as height 1, so its row's threshold stays near zero.
                val height1 = lastLine.boundingBox?.height() ?: 1
                val height2 = line.boundingBox?.height() ?: 1
                val minHeight = min(height1, height2)
                
                // If they overlap significantly (e.g. > 40%), they are likely on the same row
                if (overlap > 0.4 * minHeight) {
                    currentGroup.add(line)
                } else {
                    currentGroup = mutableListOf(line)
                    horizontalGroups.add(currentGroup)
                }
            }

            // Joining left to right rebuilds each printed row, e.g. "Maito 1,29 A", so a name and
            // its price share one string.
            val itemLines = horizontalGroups.map { group ->
                group.sortedBy { it.boundingBox?.left ?: 0 }
                    .joinToString(" ") { it.text }
            }

            val commonStores = listOf("LIDL", "PRISMA", "K-CITYMARKET", "K-SUPERMARKET", "K-MARKET", "ALEPA", "SALE", "S-MARKET", "POWER", "GIGANTTI", "TOKMANNI", "VERKKOKAUPPA", "CLAS OHLSON", "BAUHAUS", "R-KIOSKI", "STOCKMANN")
            val months = listOf(
                "TAMMI", "HELMI", "MAALIS", "HUHTI", "TOUKO", "KESÄ", "HEINÄ", "ELO", "SYYS", "LOKA", "MARRAS", "JOULU",
                "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"
            )
            val exclusionKeywords = listOf("TEL", "PUH", "VAT", "ALV", "Y-TUNNUS", "PUHELIN", "OSOITE")
            
            // Store name
            var bestStoreName = itemLines.take(8).find { line ->
                commonStores.any { store -> line.uppercase().contains(store) }
            }
            
            if (bestStoreName == null) {
                // Find the first line that isn't a date, is long enough, and has a reasonable letter ratio
                bestStoreName = itemLines.take(8).find { line ->
                    val trimmed = line.trim()
                    val upper = trimmed.uppercase()
                    val letterCount = trimmed.count { it.isLetter() }
                    val isLongEnough = trimmed.length > 3
                    val hasLowLetterRatio = letterCount <= trimmed.length * 0.4
                    
                    isLongEnough &&
                    !trimmed.contains(Regex("\\d{5}")) && // Skip lines with long digit runs
                    !trimmed.contains("@") && 
                    !trimmed.contains("www") && 
                    !trimmed.contains("http") &&
                    !trimmed.contains(Regex("\\d{1,2}[./]\\d{1,2}")) && // No dates
                    !months.any { upper.contains(it) } &&
                    !exclusionKeywords.any { keyword -> upper.contains(keyword) } &&
                    !hasLowLetterRatio // Ignore lines that are mostly numbers/symbols
                }
            }
            
            var storeName = bestStoreName ?: itemLines.firstOrNull() ?: "Unknown Store"
            
            // Prioritize known store names if found in a detected line
            val detectedStore = commonStores.find { store -> storeName.uppercase().contains(store) }
            if (detectedStore != null) {
                storeName = detectedStore
            }
            
            // Normalize store name from all-caps to Title Case if needed
            storeName = storeName.lowercase().split(" ").joinToString(" ") { word ->
                word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            }

            // Items, totals and the date, row by row
            val items = mutableListOf<OcrItem>()
            var detectedDate: Long? = null
            
            val potentialTotals = mutableListOf<Double>()
            // Group 1 is the amount, e.g. "12,90" or "-1.00"; group 2 is an optional trailing
            // tax-class letter. Only the last match on a row is taken as its price.
            val pricePattern = Regex("(-?\\d+[\\s.,]\\d{2})\\b(\\s+[A-D])?")
            
            // Regex for date detection: DD.MM.YYYY or DD.MM.YY with optional time
            val dateWithTimeRegex = Regex("(\\d{1,2}[./]\\d{1,2}[./](\\d{4}|\\d{2}))\\s+(\\d{1,2}:\\d{2})")
            val dateRegex = Regex("(\\d{1,2}[./]\\d{1,2}[./](\\d{4}|\\d{2}))")

            val totalKeywords = listOf(
                "TOTAL", "YHTEENSÄ", "SUMMA", "YHT.", "EUROA", 
                "MAKSETTU", "MAKSETTAVA", "OSTO", "CARD", "KORTTI",
                "LOPPUSUMMA", 
                "YHTEENSÄ EUR", "YHTEENSÄ  EUR", // Common currency variations
                "YHTEENSÄ: ", "BRUTTO"
            )
            val subtotalKeywords = listOf("VÄLISUMMA", "SUBTOTAL", "SUB TOTAL", "NETTO")
            val discountKeywords = listOf(
                "ALE", "ALENNUS", "DISCOUNT", 
                "VÄHENNYS", "HYVITYS", "BONUS", 
                "ETU", "K-PLUSSA", "SÄÄSTÖSI", "BONUSKUPONKI"
            )
            val noiseKeywords = listOf(
                "KAMPANJA", "ERÄ", "BONUS-", 
                "PLUSS-", "S-ETUKORTTI",
                "Y-TUNNUS", "PUH:", "KUITTI", "MYYJÄ",
                "VEROTON", "VAT", "ALV", "VERO", "ALV%",
                "PUHELIN", "OSOITE", "KORTINHALTIJAN"
            )

            // The first row that yields a parseable date wins, and that row is still checked for a
            // price afterwards.
            itemLines.forEach { line ->
                val uppercaseLine = line.uppercase()

                // Extract Date if we haven't found it yet
                if (detectedDate == null) {
                    val timeMatch = dateWithTimeRegex.find(line)
                    if (timeMatch != null) {
                        try {
                            // Dots become slashes so both separators share one pattern; a
                            // two-digit year takes "yy", which SimpleDateFormat places within 80
                            // years before and 20 after the current date.
                            val datePart = timeMatch.groupValues[1].replace('.', '/')
                            val timePart = timeMatch.groupValues[3]
                            val format = if (timeMatch.groupValues[2].length == 4) "dd/MM/yyyy HH:mm" else "dd/MM/yy HH:mm"
                            val sdf = SimpleDateFormat(format, Locale.US)
                            detectedDate = sdf.parse("$datePart $timePart")?.time
                        } catch (e: Exception) {
                            // Unparseable date; later lines may still provide one
                        }
                    } else {
                        val dateMatch = dateRegex.find(line)
                        if (dateMatch != null) {
                            try {
                                val datePart = dateMatch.groupValues[1].replace('.', '/')
                                val format = if (dateMatch.groupValues[2].length == 4) "dd/MM/yyyy" else "dd/MM/yy"
                                val sdf = SimpleDateFormat(format, Locale.US)
                                detectedDate = sdf.parse(datePart)?.time
                            } catch (e: Exception) {}
                        }
                    }
                }
                
                // Check for multiplier pattern like "2   x   1,59" or "0,71 kg x 2,50"
                val multiplierMatch = Regex("^(\\d+[.,]?\\d*)\\s*(?:kg)?\\s*x\\s*(\\d+[.,]\\d{2})").find(line.trim())
                if (multiplierMatch != null && items.isNotEmpty()) {
                    val quantity = multiplierMatch.groupValues[1].replace(',', '.').toDoubleOrNull() ?: 1.0
                    val lastItem = items.last()
                    items[items.size - 1] = lastItem.copy(quantity = quantity)
                    return@forEach
                }

                val matches = pricePattern.findAll(line).toList()
                if (matches.isNotEmpty()) {
                    val lastMatch = matches.last()
                    val priceStr = lastMatch.groupValues[1]
                        .replace(" ", "")
                        .replace(',', '.')
                    val price = priceStr.toDoubleOrNull() ?: 0.0
                    
                    // Zero amounts are skipped before any keyword check.
                    if (abs(price) < 0.01) return@forEach

                    // Branch order decides the outcome: a row with both "YHTEENSÄ" and "ALV"
                    // counts as a total, and a "%" row counts as a tax line only when it has no
                    // discount word.
                    when {
                        totalKeywords.any { uppercaseLine.contains(it) } -> {
                            // Explicit grand total
                            potentialTotals.add(abs(price))
                        }
                        subtotalKeywords.any { uppercaseLine.contains(it) } -> {
                            // Subtotal rows keep their keyword in the name, so the post-processing
                            // below drops them before output.
                            val itemName = line.replace(lastMatch.value, "").trim()
                            items.add(OcrItem(itemName, abs(price)))
                        }
                        noiseKeywords.any { uppercaseLine.contains(it) } -> {
                            // Noise
                        }
                        uppercaseLine.contains("%") && discountKeywords.none { uppercaseLine.contains(it) } -> {
                            // Likely tax rate line, skip
                        }
                        else -> {
                            val withoutPrice = line.replace(lastMatch.value, "").trim()
                            val itemName = withoutPrice.replace(pricePattern, "").trim()
                            // Names of two characters or fewer, and rows with an hh:mm time, are
                            // not items.
                            if (itemName.length > 2 && !uppercaseLine.contains(Regex("\\d{2}:\\d{2}"))) {
                                // A minus sign before or after the amount turns it negative; a
                                // hyphen inside a name such as "Coca-Cola" does not.
                                val isDiscount = discountKeywords.any { uppercaseLine.contains(it) } || price < 0 || line.trimEnd().endsWith("-")
                                items.add(OcrItem(itemName, if (isDiscount) -abs(price) else abs(price)))
                            }
                        }
                    }
                }
            }

            // Refine Grand Total:
            // 1. If we found matching keywords, we use them. 
            // 2. Prefer numbers that appear multiple times (duplicated totals are very common)
            // 3. Otherwise use the sum of items.
            var resolvedGrandTotal = if (potentialTotals.isNotEmpty()) {
                // Totals [12.5, 30.0, 30.0] resolve to 30.0. With no repeats, [12.5, 30.0] also
                // gives 30.0 as the last one seen.
                val frequencyMap = potentialTotals.groupingBy { it }.eachCount()
                val mostFrequent = frequencyMap.maxByOrNull { it.value }
                if (mostFrequent != null && mostFrequent.value >= 2) {
                    mostFrequent.key
                } else {
                    // If no duplicates, pick the last one found near keywords as it is usually the final result
                    potentialTotals.last()
                }
            } else {
                0.0
            }

            // Post-process items (consolidate discounts)
            val perItemDiscountKeywords = listOf("SÄÄSTÖ", "ALE", "ALENNUS", "DISCOUNT")
            val consolidatedItems = mutableListOf<OcrItem>()
            items.forEach { item ->
                val upperName = item.name.uppercase()
                if (subtotalKeywords.any { upperName.contains(it) }) return@forEach

                // A discount merges into the item above it: 3.99, then "ALE -1,00", gives one item
                // at 2.99. Coupon rows stay as separate negative items.
                if (item.price < 0 && consolidatedItems.isNotEmpty() && 
                    perItemDiscountKeywords.any { upperName.contains(it) } && 
                    !upperName.contains("BONUSKUPONKI") && !upperName.contains("KUPONKI")) {
                    val last = consolidatedItems.removeAt(consolidatedItems.size - 1)
                    consolidatedItems.add(last.copy(price = last.price + item.price))
                } else {
                    consolidatedItems.add(item)
                }
            }

            // Remove line items that are likely the grand total (to avoid double counting)
            val filteredItems = if (resolvedGrandTotal > 0 && consolidatedItems.size > 1) {
                // Items within 0.05 of the total, in either sign, are removed; a single item is
                // the purchase itself and stays.
                consolidatedItems.filter { (_, price) ->
                    abs(abs(price) - resolvedGrandTotal) > 0.05
                }
            } else {
                consolidatedItems
            }

            val sumOfItems = filteredItems.sumOf { it.price }
            if (resolvedGrandTotal == 0.0) {
                // The item sum is used only when no total row was found.
                resolvedGrandTotal = sumOfItems
            }

            return ReceiptDataSuggestions(
                storeName = storeName.trim(),
                amount = resolvedGrandTotal,
                items = filteredItems,
                date = detectedDate
            )
        } catch (e: Exception) {
            // A cancelled scan stays cancelled instead of becoming an empty result.
            if (e is CancellationException) throw e
            return ReceiptDataSuggestions("", 0.0, emptyList())
        }
    }
    
    /**
     * Render the first page of a PDF to a bitmap for OCR processing
     */
    private fun renderPdfToBitmap(context: Context, uri: Uri): Bitmap? {
        return try {
            // A provider that returns no descriptor yields null, which the caller reports as
            // "Could not render PDF".
            val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
                ?: return null
            
            val pdfRenderer = PdfRenderer(parcelFileDescriptor)
            // Both resources are closed here because the normal close path below is skipped.
            if (pdfRenderer.pageCount == 0) {
                pdfRenderer.close()
                parcelFileDescriptor.close()
                return null
            }
            
            // Render first page
            val page = pdfRenderer.openPage(0)
            
            // Create bitmap with page dimensions (scale for better OCR accuracy)
            val scale = 2.0f // Increase resolution for better OCR
            // Page size is in points; doubling turns an A4 page of 595×842 into a 1190×1684
            // bitmap.
            val width = (page.width * scale).toInt()
            val height = (page.height * scale).toInt()
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            
            // Fill with white background
            bitmap.eraseColor(Color.WHITE)
            
            // Render the page
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            
            // Clean up
            page.close()
            // The page is closed before the renderer that opened it.
            pdfRenderer.close()
            parcelFileDescriptor.close()
            
            bitmap
        } catch (e: Exception) {
            // Errors are logged and become null, so the caller returns its render-failure message.
            Log.e("OcrUtils", "Error rendering PDF to bitmap", e)
            null
        }
    }
}
