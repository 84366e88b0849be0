/*
 * Room result that pairs one embedded Receipt with every ReceiptItem whose receiptId equals its
 * id.
 */
package com.pelvevio.kuitvakka.data

import androidx.room.Embedded
import androidx.room.Relation

data class ReceiptWithItems(
    @Embedded val receipt: Receipt,
    @Relation(
        parentColumn = "id",
        entityColumn = "receiptId"
    )
    val items: List<ReceiptItem>
)
