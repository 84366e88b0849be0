package com.pelvevio.kuitvakka.util

/**
 * What OCR read from a receipt. date is in epoch milliseconds, null when none was found.
 */
data class ReceiptDataSuggestions(
    val storeName: String,
    val amount: Double,
    val items: List<OcrItem>,
    val date: Long? = null
)
