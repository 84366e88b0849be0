/*
 * Groups receipts and their line items into one JSON backup object.
 */
package com.pelvevio.kuitvakka.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BackupData(
    val receipts: List<Receipt>,
    val items: List<ReceiptItem>
)
